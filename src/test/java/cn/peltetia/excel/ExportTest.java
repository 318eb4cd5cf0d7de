/*
 * Tests export by writing the extended sample sheet into a temp directory and reopening it with
 * POI. The checks cover header rows and merges, rich-text title fonts, column widths, hidden and
 * locked columns, number format, per-row formulas, the frozen pane, protection, dropdown
 * validations with their hidden dictionary sheet, and filling a template made from placeholders.
 */
package cn.peltetia.excel;

import cn.peltetia.excel.config.CodeNameShowTypeEnum;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SelectorData;
import cn.peltetia.excel.data.SheetData;
import cn.peltetia.excel.data.WorkBookData;

import com.alibaba.excel.ExcelWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportTest {

    @TempDir
    Path dir;

    /**
     * 示例sheet，另加锁定的数字格式列、隐藏的自定义下拉列与公式列
     */
    static SheetData sheetData() {
        // This selector has its own dictionary sheet and a constraint template. For the level
        // column (D) with two options, ${column} and ${row} resolve to "等级!$D$1:$D$2".
        SelectorData level = new SelectorData().addData(Arrays.asList(new Example.Option("1", "高"), new Example.Option("2", "低")));
        level.setDictSheetName("等级");
        level.setValidationConstraint("等级!${column}$1:${column}${row}");
        level.setSelectorType(CodeNameShowTypeEnum.SHOW_NAME);
        SheetData sheetData = Example.createSheetData();
        // The headers are copied into an ArrayList because createSheetData returns a fixed-size
        // Arrays.asList, and add would throw on it.
        List<HeaderObj> headers = new ArrayList<>(sheetData.getHeaders());
        // Index 2 is the age column (sortId 2).
        headers.get(2).setDataFormat("0.00");
        headers.get(2).setLocked(true);
        headers.add(HeaderObj.builder().objectField("level").name("等级").sortId(3).hidden(true).selectorData(level).build());
        // {row} becomes each data row's 1-based sheet row and {column} this column's letter. Sheet
        // row index 3 gives "C4*2+LEN(E1)*0".
        headers.add(HeaderObj.builder().objectField("total").name("合计").sortId(4).formula("C{row}*2+LEN({column}1)*0").build());
        sheetData.setHeaders(headers);
        // level has no Person field, so its value goes into the row's data map and still lands in
        // column D.
        sheetData.getContents().get(0).addDataMap("level", "高");
        return sheetData;
    }

    private File export(SheetData sheetData, List<List<Object>> rows) {
        // The row count is part of the name, so exports of the same sheet with different row
        // counts do not overwrite each other.
        File file = dir.resolve(sheetData.getSheetName() + rows.size() + ".xlsx").toFile();
        Example.export(sheetData, rows, file.getPath());
        return file;
    }

    @Test
    void exportWritesHeadersStylesAndPrefilledRows() throws Exception {
        SheetData sheetData = sheetData();
        sheetData.setNeedFreezeTitle(true);
        sheetData.setProtectSheetPassword("pwd");
        List<List<Object>> rows = sheetData.getContentList();
        assertEquals(5, rows.size());
        // Values follow sortId order: name, gender, age, level, total. The formula column total
        // holds null in the data.
        assertEquals(Arrays.asList("张三", "M/男", 30, "高", null), rows.get(0));
        try (XSSFWorkbook workbook = new XSSFWorkbook(export(sheetData, rows))) {
            XSSFSheet sheet = workbook.getSheet("人员");
            // Row 0 holds the field names and is hidden, so the titles start on row 1.
            assertEquals("name", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(0).getZeroHeight());
            assertEquals("基本信息", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("性别", sheet.getRow(2).getCell(1).getStringCellValue());
            // The two 基本信息 columns share A2:B2. The single-level columns C to E each span both
            // title rows.
            assertEquals(Arrays.asList("A2:B2", "C2:C3", "D2:D3", "E2:E3"), sheet.getMergedRegions().stream()
                    .map(region -> region.formatAsString()).sorted().collect(Collectors.toList()));
            XSSFRichTextString title = sheet.getRow(2).getCell(0).getRichStringCellValue();
            assertEquals("*姓名", title.getString());
            // The "*" run is red, and the rest of the title is black and bold.
            assertEquals(IndexedColors.RED.getIndex(), title.getFontAtIndex(0).getColor());
            assertEquals(IndexedColors.BLACK.getIndex(), title.getFontAtIndex(1).getColor());
            assertTrue(title.getFontAtIndex(1).getBold());
            assertEquals(20 * 256, sheet.getColumnWidth(0));
            assertEquals(sheet.getDefaultColumnWidth() * 256, sheet.getColumnWidth(1));
            assertTrue(sheet.isColumnHidden(3));
            assertFalse(sheet.isColumnHidden(2));
            assertFalse(sheet.getRow(3).getCell(0).getCellStyle().getLocked());
            // Row 7 is a prefilled empty row, and the locked style is still applied to it.
            assertTrue(sheet.getRow(7).getCell(2).getCellStyle().getLocked());
            assertEquals("0.00", sheet.getRow(3).getCell(2).getCellStyle().getDataFormatString());
            // The column letter is E for index 4, and the row number is 4 for sheet row index 3.
            assertEquals("C4*2+LEN(E1)*0", sheet.getRow(3).getCell(4).getCellFormula());
            assertEquals("C8*2+LEN(E1)*0", sheet.getRow(7).getCell(4).getCellFormula());
            // Last row index 7 = three header rows (0 to 2) + five data rows (3 to 7).
            assertEquals(7, sheet.getLastRowNum());
            // The freeze split sits just below the three header rows.
            assertEquals(3, sheet.getPaneInformation().getHorizontalSplitTopRow());
            assertTrue(sheet.getProtect());
        }
    }

    @Test
    void selectorsReadFromHiddenDictionarySheetOrGivenConstraint() throws Exception {
        SheetData sheetData = sheetData();
        try (XSSFWorkbook workbook = new XSSFWorkbook(export(sheetData, sheetData.getContentList()))) {
            // The gender selector sets no dictionary sheet name, so its options go to a sheet
            // named after the data sheet plus "下拉数据源". That sheet is hidden and protected.
            XSSFSheet dictSheet = workbook.getSheet("人员下拉数据源");
            assertTrue(workbook.isSheetHidden(workbook.getSheetIndex(dictSheet)));
            assertTrue(dictSheet.getProtect());
            // The options are written in column B, the same column as gender, one option per row.
            assertEquals("M/男", dictSheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("F/女", dictSheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals(Arrays.asList("B4:B6=人员下拉数据源!$B$1:$B$2", "D4:D6=等级!$D$1:$D$2"),
                    workbook.getSheet("人员").getDataValidations().stream()
                            .map(v -> v.getRegions().getCellRangeAddress(0).formatAsString() + "="
                                    + v.getValidationConstraint().getFormula1())
                            .sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void templateOfPlaceholdersIsFilled() throws Exception {
        SheetData templateData = sheetData();
        // getFillPlaceholderList writes placeholders such as "{.name}" into the data rows, which
        // turns the exported file into a fill template.
        File template = export(templateData, templateData.getFillPlaceholderList());
        try (XSSFWorkbook workbook = new XSSFWorkbook(template)) {
            XSSFSheet sheet = workbook.getSheet("人员");
            assertEquals("{.name}", sheet.getRow(3).getCell(0).getStringCellValue());
            // The template ends one row further down than the plain export, whose last row index
            // is 7.
            assertEquals(8, sheet.getLastRowNum());
        }

        SheetData sheetData = sheetData();
        WorkBookData workBookData = new WorkBookData();
        workBookData.setSheetDataList(Collections.singletonList(sheetData));
        File filled = dir.resolve("filled.xlsx").toFile();
        try (OutputStream out = Files.newOutputStream(filled.toPath())) {
            // Passing a bare number as the template is expected to throw. The same stream is then
            // used for the real writer.
            assertThrows(RuntimeException.class, () -> workBookData.createExcelWriter(out, 1));
            ExcelWriter excelWriter = workBookData.createExcelWriter(out, template);
            // true selects fill mode, and each map in getContentMapList fills one placeholder row.
            excelWriter.fill(sheetData.getContentMapList(), sheetData.createExcelWriterSheetBuilder(true).build());
            excelWriter.finish();
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(filled)) {
            XSSFSheet sheet = workbook.getSheet("人员");
            assertEquals("张三", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("F/女", sheet.getRow(4).getCell(1).getStringCellValue());
            assertEquals(25, sheet.getRow(4).getCell(2).getNumericCellValue());
            // The formula is rewritten for each filled row, here sheet row 5.
            assertEquals("C5*2+LEN(E1)*0", sheet.getRow(4).getCell(4).getCellFormula());
        }
    }
}
