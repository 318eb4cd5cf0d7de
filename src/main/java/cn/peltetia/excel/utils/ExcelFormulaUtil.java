/*
 * Builds an Excel formula string that sums cells from one row, with {row} left for the caller to
 * replace; the formula yields an empty string when every summed cell is blank.
 */
package cn.peltetia.excel.utils;

import org.apache.poi.ss.util.CellReference;

/**
 * ClassName: ExcelFormulaUtil
 **/
public class ExcelFormulaUtil {
    /**
     * 获取求和公式，公式中的行号以{row}占位
     */
    public static String getSumFormula(int startCol, int endCol, int span) {
        StringBuilder columnString = new StringBuilder();

        // Column numbers are zero-based and startCol is ignored here: endCol 12 (M) becomes N, and
        // OFFSET from N{row} by -12 over width 12 sums B to M.
        if (span == 1) {
            // span为1时，对endCol及其左侧共12列求和
            endCol++;
            String columnTag = CellReference.convertNumToColString(endCol);
            columnString
                    .append(CellReference.convertNumToColString(endCol))
                    .append("{row}");
            return "IF(COUNTA(OFFSET(INDEX(" + columnTag + ":" + columnTag + ",ROW(" + columnString + ")),0,-12,1,12))>0,SUM(OFFSET(INDEX(" + columnTag + ":" + columnTag + ",ROW(" + columnString + ")),0,-12,1,12)),\"\")";
        }
        // Takes every span-th column, so startCol 0, endCol 4, span 2 gives
        // "A{row},C{row},E{row}".
        for (int i = startCol; i <= endCol; i += span) {
            columnString
                    .append(CellReference.convertNumToColString(i))
                    .append("{row}")
                    .append(",");
        }

        if (columnString.toString().endsWith(",")) {
            columnString.deleteCharAt(columnString.length() - 1);
        }

        return "IF(COUNTA(" + columnString + ") >0,SUM(" + columnString + "),\"\")";
    }
}
