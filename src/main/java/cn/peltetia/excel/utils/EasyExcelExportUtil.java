package cn.peltetia.excel.utils;

/**
 * ClassName: EasyExcelExportUtil
 **/
public class EasyExcelExportUtil {
}
