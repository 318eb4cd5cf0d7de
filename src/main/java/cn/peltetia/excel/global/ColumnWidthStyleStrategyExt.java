/*
 * Gives EasyExcel's head-based width strategy a width for each column by looking up the column
 * index in the sheet's index-to-header map. The width is in characters. A column with no header
 * entry, or whose header has no width, returns null and keeps the default width.
 */
package cn.peltetia.excel.global;

import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.write.style.column.AbstractHeadColumnWidthStyleStrategy;

/**
 * 按表头设置列宽：取 HeaderObj 的宽度（字符数），未设置宽度的列保持默认
 */
public class ColumnWidthStyleStrategyExt extends AbstractHeadColumnWidthStyleStrategy {

    /**
     * sheet数据
     */
    private final SheetData sheetData;

    public ColumnWidthStyleStrategyExt(SheetData sheetData) {
        this.sheetData = sheetData;
    }

    /**
     * 列宽（重写父类方法）
     *
     * @param head        表头
     * @param columnIndex 列索引
     * @return 列宽，null 时保持默认
     */
    @Override
    protected Integer columnWidth(Head head, Integer columnIndex) {
        // The lookup uses columnIndex and ignores the Head argument. ExportTest expects a width of
        // 20 to come out as 20 * 256 sheet units.
        HeaderObj headerObj = sheetData.getIndexHeaderMap().get(columnIndex);
        return headerObj != null ? headerObj.getWidth() : null;
    }
}
