/*
 * Holds shared export settings: a red font sized like the head style font, the dropdown source
 * sheet name and prefill row count, and mutable static values for sheet protection, title
 * freezing, code/name separator, placeholders and title splitting.
 */
package cn.peltetia.excel.config;

import cn.peltetia.excel.global.HorizontalCellStyleStrategyExt;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class Constants {

    public static final XSSFFont RED_WRITE_FONT = new XSSFFont();
    static {
        // Runs at class load, so the head style singleton must already return a write font.
        RED_WRITE_FONT.setFontHeightInPoints(HorizontalCellStyleStrategyExt.getInstance().getHeadWriteCellStyle()
                .getWriteFont().getFontHeightInPoints());
        RED_WRITE_FONT.setColor(IndexedColors.RED.getIndex());
    }

    /**
     * 下拉数据源sheet名称
     */
    public static final String DICT_SHEET_NAME = "下拉数据源";

    /**
     * 下拉数据源预填行数
     */
    public static final Integer PREFILL_ROWS = 3000;

    /**
     * 保护sheet密码
     */
    public static String PROTECT_SHEET_PASSWORD = "";


    /**
     * 是否需要锁定title
     */
    public static Boolean NEED_FREEZE_TITLE = false;
    /**
     * 下拉框选项格式： {code}/{name}
     */
    public static String CODE_NAME_SEPARATOR = "/";
    /**
     * 占位符-行号
     */
    public static String $_ROW = "{row}";
    /**
     * 占位符-列号
     */
    public static String $_COLUMN = "{column}";

    /**
     * HeaderObj passes this to String.split as a regex, so regex metacharacters here would change
     * the split.
     */
    public static String TITLE_SEPARATOR = "<br/>";

}
