package cn.peltetia.excel.utils;

/**
 * Description: excel导出基础信息工具类
 */
public class ExcelHeaderUtil {
}
