package cn.peltetia.excel.utils;

/**
 * Description: excel导出基础数据处理工具类
 */
public class ExcelDataUtil {
}
