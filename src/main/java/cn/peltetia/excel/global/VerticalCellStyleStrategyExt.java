/*
 * Applies per-column styles from a SheetData. For header cells of required columns, a leading or
 * trailing asterisk is shown in red and the rest of the text in the shared header font. For
 * content cells, the column's HeaderObj sets the lock state, an optional data format and an
 * optional formula template with row and column placeholders. order() places this handler after
 * handlers with lower values, so its styles win.
 */
package cn.peltetia.excel.global;

import cn.peltetia.excel.config.Constants;
import cn.peltetia.excel.converter.FontConverter;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.style.AbstractVerticalCellStyleStrategy;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 按列设置头部及内容单元格样式：必填标记、锁定、数据格式与公式
 */
public class VerticalCellStyleStrategyExt extends AbstractVerticalCellStyleStrategy {

    /**
     * sheet数据
     */
    private final SheetData sheetData;

    /**
     * 单元格锁定样式
     * <p>
     * key为索引排序ID
     */
    private final Map<Integer, CellStyle> lockCellStyleMap = new HashMap<>();


    public VerticalCellStyleStrategyExt(SheetData sheetData) {
        this.sheetData = sheetData;
    }

    /**
     * 头部样式（重写父类方法）
     *
     * @param context 上下文
     */
    @Override
    protected void setHeadCellStyle(CellWriteHandlerContext context) {
        // The parent style is applied first; the rich text below then overrides only the fonts of
        // the text runs.
        super.setHeadCellStyle(context);

        // Header cells look up the headers list by column index, so the list needs an entry for
        // every written header column.
        HeaderObj headerObj = sheetData.getHeaders().get(context.getColumnIndex());
        if (headerObj.getIsRequired()) {
            // 必填表头首部或尾部的 * 号标红，其余部分使用表头字体
            Font headerFont = FontConverter.convertToPoiFont(HorizontalCellStyleStrategyExt.getInstance().getHeadWriteCellStyle().getWriteFont());
            // For "*Name" the red font covers range 0–1 and the header font 1–5; for "Name*" the
            // header font covers 0–4 and the red font 4–5. When both ends have an asterisk, only
            // the leading one turns red.
            String stringCellValue = context.getCell().getStringCellValue();
            if (stringCellValue.startsWith("*")) {
                XSSFRichTextString xssfRichTextString = new XSSFRichTextString(stringCellValue);
                xssfRichTextString.applyFont(0, 1, Constants.RED_WRITE_FONT);
                xssfRichTextString.applyFont(1, stringCellValue.length(), headerFont);
                context.getCell().setCellValue(xssfRichTextString);
            } else if (stringCellValue.endsWith("*")) {
                XSSFRichTextString xssfRichTextString = new XSSFRichTextString(stringCellValue);
                xssfRichTextString.applyFont(0, stringCellValue.length() - 1, headerFont);
                xssfRichTextString.applyFont(stringCellValue.length() - 1, stringCellValue.length(), Constants.RED_WRITE_FONT);
                context.getCell().setCellValue(xssfRichTextString);
            }
        }
    }

    /**
     * 内容部分单元格样式（重写父类方法）
     *
     * @param context context
     */
    @Override
    protected void setContentCellStyle(CellWriteHandlerContext context) {
        super.setContentCellStyle(context);
        Integer columnIndex = context.getColumnIndex();
        // Columns with no HeaderObj in indexHeaderMap keep the parent's content style.
        HeaderObj headerObj = sheetData.getIndexHeaderMap().get(columnIndex);
        if (headerObj == null) {
            return;
        }
        // 设置是否可编辑
        CellStyle cellStyle = lockCellStyleMap.computeIfAbsent(headerObj.getSortId(), k -> {
            CellStyle newCellStyle = context.getWriteWorkbookHolder().getWorkbook().createCellStyle();
            newCellStyle.setLocked(Boolean.TRUE.equals(headerObj.getLocked()));
            return newCellStyle;
        });
        // The cached style replaces whatever the parent set on the cell, so only its own settings
        // remain.
        context.getCell().setCellStyle(cellStyle);

        // 设置是否格式化及格式化方式
        if (headerObj.getDataFormat() != null && !headerObj.getDataFormat().isEmpty()) {
            CreationHelper createHelper = context.getWriteWorkbookHolder().getWorkbook().getCreationHelper();
            // The format is set on the shared cached style, so it applies to every cell of that
            // sortId, not just this one.
            context.getCell().getCellStyle().setDataFormat(createHelper.createDataFormat().getFormat(headerObj.getDataFormat()));
        }

        // 设置内部数据公式
        if (headerObj.getFormula() != null && !headerObj.getFormula().isEmpty()) {
            // 替换公式中的行、列占位符
            String formula = headerObj.getFormula()
                    .replace(Constants.$_ROW, String.valueOf(context.getRowIndex() + 1))
                    .replace(Constants.$_COLUMN, CellReference.convertNumToColString(columnIndex));
            // Row index 4 and column index 3 give row "5" and column letter "D", because
            // convertNumToColString counts from 0.
            context.getCell().setCellFormula(formula);
        }
    }

    /**
     * Integer.MAX_VALUE is the highest possible order, so no other handler can sort after this
     * one.
     */
    @Override
    public int order() {
        // 最后执行
        return Integer.MAX_VALUE;
    }
}
