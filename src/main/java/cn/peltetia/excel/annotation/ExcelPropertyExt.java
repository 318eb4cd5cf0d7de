package cn.peltetia.excel.annotation;

import com.alibaba.excel.converters.AutoConverter;
import com.alibaba.excel.converters.Converter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel列属性扩展注解
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcelPropertyExt {
    /**
     * 表头列名
     */
    String[] value() default {""};

    /**
     * 列序号
     */
    int index() default -1;

    /**
     * 根据顺序排序
     */
    int order() default Integer.MAX_VALUE;

    /**
     * 设置转换器，不指定则自动根据类型匹配
     * @return 转换器类名
     */
    Class<? extends Converter<?>> converter() default AutoConverter.class;
}
