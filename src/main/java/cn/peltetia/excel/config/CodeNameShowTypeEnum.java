package cn.peltetia.excel.config;

/**
 * 下拉框展示类型枚举
 *
 */
public enum CodeNameShowTypeEnum {
    /**
     * 显示code
     */
    SHOW_CODE,
    /**
     * 显示名称
     */
    SHOW_NAME,

    /**
     * 显示code和名称
     */
    SHOW_CODE_NAME,
}
