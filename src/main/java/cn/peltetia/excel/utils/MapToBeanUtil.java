/*
 * Reflection helpers: create an object through its no-argument constructor, test, read or write a
 * field by name, and turn a string into one of a few boxed types. Every field lookup walks from
 * the object's class up the superclass chain, so the nearest declaring class wins and shadows a
 * same-named parent field. setFieldValue first asks hasField, then sets the value, passing any
 * value of another class through convertValue. Failures are wrapped in ExcelRuntimeException,
 * except that bad arguments throw IllegalArgumentException.
 */
package cn.peltetia.excel.utils;

import com.alibaba.excel.exception.ExcelRuntimeException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * 将Map转换为POJO对象工具类
 */
public class MapToBeanUtil {
    /**
     * Needs a no-argument constructor reachable without setAccessible; any failure, including a
     * private constructor or a throwing one, is wrapped in ExcelRuntimeException.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ExcelRuntimeException("Failed to instantiate " + clazz, e);
        }
    }

    /**
     * 将Map转换为POJO对象
     *
     * @param map      要转换的Map对象
     * @param beanClass POJO类的Class对象
     * @param <T>      POJO类的类型参数
     * @return 转换后的POJO对象
     */
    @Deprecated
    public static <T> T mapToBean(Map<String, Object> map, Class<T> beanClass) {
        // Map keys with no matching field are skipped, because setFieldValue returns false for
        // them.
        T bean = newInstance(beanClass);

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String fieldName = entry.getKey();
            Object fieldValue = entry.getValue();
            setFieldValue(bean, fieldName, fieldValue);
        }

        return bean;
    }

    /**
     * 判断这个Bean（含父类）有没有这个属性
     */
    public static boolean hasField(Class<?> beanClass,String name){
        // getDeclaredField sees fields of any visibility but only in one class, so the loop climbs
        // until Object, whose superclass is null, and then reports false.
        Class<?> clazz = beanClass;
        while (true) {
            try {
                clazz.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException e) {
                if (clazz.getSuperclass() != null) {
                    clazz = clazz.getSuperclass(); // 如果字段未找到，则尝试在父类中查找
                    continue;
                }
                return false;
            }
        }
    }

    /**
     * Reads the first field found on the walk up; static fields are read the same way.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        if (obj == null || fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Object and fieldName must not be null or empty.");
        }

        Class<?> clazz = obj.getClass();

        while (true) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true); // 允许访问私有字段
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                if (clazz.getSuperclass() != null) {
                    clazz = clazz.getSuperclass(); // 如果字段未找到，则尝试在父类中查找
                    continue;
                }
                // At this point the walk has reached the top class, so the message names that
                // class (Object for ordinary classes) rather than the object's own class.
                throw new ExcelRuntimeException("Field '" + fieldName + "' not found in class " + clazz.getName(), e);
            } catch (IllegalAccessException e) {
                throw new ExcelRuntimeException("Cannot access field '" + fieldName + "' in class " + clazz.getName(), e);
            }
        }
    }
    /**
     * 将字段赋值到对象中
     *
     * @param obj        对象实例
     * @param fieldName  字段名
     * @param value      字段值
     */
    @Deprecated
    public static boolean setFieldValue(Object obj, String fieldName, Object value) {
        if (obj == null || fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Object and fieldName must not be null or empty.");
        }
        Class<?> clazz = obj.getClass();
        // Returns false without changing anything when no class in the chain declares the field.
        if (!hasField(clazz, fieldName)){
            return false;
        }
        while (true) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // A value whose class differs from the field type is converted through its string
                // form. For example, Integer 5 into a Long field becomes "5", then 5L. A null is set
                // as is.
                if (value != null && !value.getClass().equals(field.getType())) {
                    // Primitive field types are not in convertValue's list, so an Integer set into
                    // an int field ends in ExcelRuntimeException.
                    value = convertValue(field.getType(), String.valueOf(value));
                }
                field.set(obj, value);
                return true;
            } catch (NoSuchFieldException e) {
                if (clazz.getSuperclass() != null) {
                    clazz = clazz.getSuperclass(); // 如果字段未找到，则尝试在父类中查找
                    continue;
                }
                return false;
            } catch (Exception e) {
                throw new ExcelRuntimeException("Failed to set value for field '" + fieldName + "'", e);
            }
        }
    }

    /**
     * 将字段值转换为对应类型的值
     *
     * @param fieldType  字段类型
     * @param valueStr   字段值字符串
     * @return 转换后的字段值
     */
    public static Object convertValue(Class<?> fieldType, String valueStr) {
        // Matches the exact field class only, so subclasses and primitives fall through to the
        // exception.
        if (fieldType == String.class) {
            return valueStr;
        } else if (fieldType == BigDecimal.class) {
            return new BigDecimal(valueStr);
        } else if (fieldType == LocalDate.class) {
            // The text must be year-month-day with dashes, matching the pattern; other layouts
            // throw DateTimeParseException.
            return LocalDate.parse(valueStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } else if (fieldType == Boolean.class) {
            // Any text other than "true" in any case gives false, so "yes" becomes false.
            return Boolean.parseBoolean(valueStr);
        } else if (fieldType == Integer.class) {
            return Integer.parseInt(valueStr);
        } else if (fieldType == Long.class) {
            return Long.parseLong(valueStr);
        } else if (fieldType == Double.class) {
            return Double.parseDouble(valueStr);
        }

        throw new IllegalArgumentException("Unsupported type conversion for type: " + fieldType);
    }

}
