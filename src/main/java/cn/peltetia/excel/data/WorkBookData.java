/*
 * Holds a workbook's template code, file name and sheet list, and builds an EasyExcel writer from
 * them. The writer targets either the file named by fileName or a given stream, and may be based
 * on a template. Before it is returned, each sheet's dropdown values are written once into a
 * hidden, protected dictionary sheet, and every formula in the workbook is evaluated.
 */
package cn.peltetia.excel.data;

import cn.peltetia.excel.write.SelectorWriteHandler;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 工作簿数据
 */
@Data
public class WorkBookData {

    /**
     * 模板码，标识本条数据使用的哪个模板
     */
    private String templateCode;

    /**
     * 文件名（包含后缀名）
     */
    private String fileName;

    /**
     * sheet列表
     */
    private List<SheetData> sheetDataList;

    /**
     * With no stream and no template, the writer writes to the path in fileName.
     */
    public ExcelWriter createExcelWriter() {
        return createExcelWriter(null, null);
    }

    public ExcelWriter createExcelWriter(OutputStream outputStream) {
        return createExcelWriter(outputStream, null);
    }

    public ExcelWriter createExcelWriter(OutputStream outputStream, Object template) {
        ExcelWriterBuilder excelWriterBuilder;
        // A null stream means the output goes to fileName, so fileName must then be set.
        if (outputStream == null) {
            excelWriterBuilder = EasyExcel.write(fileName);
        } else {
            excelWriterBuilder = EasyExcel.write(outputStream);
        }
        // The template may be an InputStream, a File or a String path; any other type throws a
        // RuntimeException before a writer is built.
        if (template != null) {
            if (template instanceof InputStream) {
                excelWriterBuilder.withTemplate((InputStream) template);
            } else if (template instanceof File) {
                excelWriterBuilder.withTemplate((File) template);
            } else if (template instanceof String) {
                excelWriterBuilder.withTemplate((String) template);
            } else {
                throw new RuntimeException("模板类型错误");
            }
        }
        // In-memory mode keeps the whole workbook reachable, which the dictionary-sheet writes and
        // the formula evaluation below rely on.
        return initSelectorDataSheet(excelWriterBuilder.inMemory(true).build());
    }

    /**
     * 初始化选择器数据
     *
     * @param excelWriter excel填充对象
     * @return excel填充对象
     */
    private ExcelWriter initSelectorDataSheet(ExcelWriter excelWriter) {
        Workbook workbook = excelWriter.writeContext().writeWorkbookHolder().getWorkbook();
        // 设置选择框数据，放在一个sheet中
        for (SheetData sheetData : sheetDataList) {
            String dictSheetName = sheetData.getDictSheetName();
            // Skips sheets with no dictionary sheet name, and any name that already exists in the
            // workbook, for example from the template or from an earlier SheetData sharing that
            // name, so each dictionary sheet is written once.
            if (dictSheetName == null || workbook.getSheet(dictSheetName) != null) {
                continue;
            }
            Map<Integer, List<String>> selectMap = sheetData.getSelectMap();
            // selectMap must not be null; an empty map writes no dictionary sheet.
            if (!selectMap.isEmpty()) {
                List<List<String>> selectMapData = SelectorWriteHandler.getSelectMapData(selectMap);
                WriteSheet selectMapSheet = EasyExcel.writerSheet(dictSheetName)
                        .build();

                excelWriter.write(selectMapData, selectMapSheet);
                // Hiding and protecting happen after the write, because the sheet must exist
                // first; it then stays in the workbook for the dropdowns but is neither visible
                // nor editable.
                workbook.setSheetHidden(workbook.getSheetIndex(dictSheetName), true);
                workbook.getSheet(dictSheetName).protectSheet(sheetData.getProtectSheetPassword());
            }
        }
        // 设置formula强制计算
        workbook.setForceFormulaRecalculation(true);
        // evaluateAll stores computed values in every formula cell now, while the
        // force-recalculation flag also asks Excel to recompute them on open.
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        // 计算整个 workbook 的所有公式 cell
        evaluator.evaluateAll();
        return excelWriter;
    }
}
