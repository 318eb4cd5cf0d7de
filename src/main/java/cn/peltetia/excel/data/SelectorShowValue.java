package cn.peltetia.excel.data;

import cn.peltetia.excel.config.CodeNameShowTypeEnum;

/**
 * Return values become dataMap keys, so equal values collapse to the first entry.
 */
public interface SelectorShowValue {

    /**
     * 根据 Excel导出的下拉类型，返回展示的值
     *
     * @param selectorShowType 下拉值的类型
     * @return 下拉选择时，在Excel展示的名称
     */
    String getShowValue(CodeNameShowTypeEnum selectorShowType);
}
