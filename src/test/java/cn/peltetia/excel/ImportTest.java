/*
 * Tests reading. A sheet with four rows is exported through Example.export and read back with
 * DataWithHeaderListener in batches of two. The checks cover bean fields, leftover columns in the
 * data map, row indexes and per-row error messages. The file also covers no-model reading by
 * title, an empty sheet, and writing collected errors back onto a copy of the file with
 * ErrorMsgWriteHandler.
 */
package cn.peltetia.excel;

import cn.peltetia.excel.Example.Person;
import cn.peltetia.excel.data.ExcelRowObj;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SheetData;
import cn.peltetia.excel.data.WorkBookData;
import cn.peltetia.excel.read.DataNoModelListener;
import cn.peltetia.excel.read.DataWithHeaderListener;
import cn.peltetia.excel.write.ErrorMsgWriteHandler;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ImportTest {

    @TempDir
    Path dir;

    /**
     * importRows fills this sheet and the error test reuses it. JUnit creates a new instance for
     * each test method, so nothing carries over between tests.
     */
    private final SheetData sheetData = new SheetData();

    /**
     * Each delivered batch is copied, so later changes to the list passed to the callback do not
     * alter the stored batches.
     */
    private final List<List<Person>> batches = new ArrayList<>();

    /**
     * All three values go only into the data map. The exported columns come from it by
     * objectField.
     */
    private static ExcelRowObj row(String name, Object age, String remark) {
        ExcelRowObj row = new ExcelRowObj() {
        };
        row.addDataMap("name", name);
        row.addDataMap("age", age);
        row.addDataMap("remark", remark);
        return row;
    }

    /**
     * 导出四行（正常、超长、缺必填、年龄非数字），再按表头读回
     */
    private DataWithHeaderListener<Person> importRows(File file) {
        sheetData.setSheetName("导入");
        // name is required and limited to 3 characters. The single title level puts the field
        // names on row 0, the titles on row 1, and the data from row 2.
        sheetData.setHeaders(Arrays.asList(
                HeaderObj.builder().objectField("name").name("*姓名").sortId(0).isRequired(true).contentMaxLength(3).build(),
                HeaderObj.builder().objectField("age").name("年龄").sortId(1).build(),
                HeaderObj.builder().objectField("remark").name("备注").sortId(2).build()));
        // The four rows are: a valid row, a 5-character name over the limit, a missing name, and
        // an age that is not a number.
        sheetData.setContents(Arrays.asList(row("张三", 30, "好"), row("张三丰很长", 20, null),
                row(null, 40, null), row("李四", "abc", null)));
        sheetData.setPrefillRowCount(6);
        Example.export(sheetData, sheetData.getContentList(), file.getPath());
        // 2 is the batch size, so the callback receives lists of up to two beans.
        DataWithHeaderListener<Person> listener = new DataWithHeaderListener<>(Person.class,
                list -> batches.add(new ArrayList<>(list)), 2, sheetData.getHeaders());
        EasyExcel.read(file, listener).sheet("导入").headRowNumber(sheetData.getHeaderRowCount()).doRead();
        return listener;
    }

    @Test
    void importFillsBeansAndCollectsErrorsByRowIndex() {
        DataWithHeaderListener<Person> listener = importRows(dir.resolve("in.xlsx").toFile());
        // All four rows are delivered, including those with errors, in two batches of two.
        assertEquals(Arrays.asList(2, 2), batches.stream().map(List::size).collect(Collectors.toList()));
        Person first = batches.get(0).get(0);
        assertEquals("张三", first.getName());
        assertEquals(30, first.getAge());
        // Sheet row 2 is the first data row after the field-name row and the title row.
        assertEquals(2, first.getRowIndex());
        // remark has no Person field, so only it stays in the data map. name and age went into
        // fields.
        assertEquals(Collections.singletonMap("remark", "好"), first.getDataMap());
        Person failed = batches.get(1).get(1);
        assertEquals(5, failed.getRowIndex());
        // The row whose age failed to convert still has a null name, although its cell held 李四.
        assertNull(failed.getName());
        // The keys are sheet row indexes 3, 4 and 5, and the messages use the header title *姓名 or
        // 年龄.
        Map<Integer, String> expected = new HashMap<>();
        expected.put(3, "*姓名长度超出3限制。");
        expected.put(4, "*姓名不能为空");
        expected.put(5, "年龄(abc)数据转换异常。");
        assertEquals(expected, listener.getErrorMsgMap());
    }

    @Test
    void importMapsTitlesToFields() {
        File file = dir.resolve("titles.xlsx").toFile();
        EasyExcel.write(file).head(Arrays.asList(Collections.singletonList("姓名"), Collections.singletonList("年龄")))
                .sheet("s").doWrite(Collections.singletonList(Arrays.asList("王五", 18)));
        Map<String, String> titleFieldMap = new HashMap<>();
        titleFieldMap.put("姓名", "name");
        titleFieldMap.put("年龄", "age");
        List<Person> rows = new ArrayList<>();
        // titleFieldMap maps each title cell of the plain one-row header onto a Person field.
        EasyExcel.read(file, new DataNoModelListener<Person>(Person.class, titleFieldMap, rows::addAll) {
        }).sheet().doRead();
        assertEquals(1, rows.size());
        assertEquals("王五", rows.get(0).getName());
        assertEquals(18, rows.get(0).getAge());

        File empty = dir.resolve("empty.xlsx").toFile();
        EasyExcel.write(empty).sheet("s").doWrite(Collections.emptyList());
        // An empty sheet makes no callback, so the count stays at 1.
        EasyExcel.read(empty, new DataWithHeaderListener<>(Person.class, rows::addAll)).sheet().doRead();
        assertEquals(1, rows.size());
    }

    @Test
    void errorsAreWrittenOnTheirRowsAfterTheLastHeader() throws Exception {
        File in = dir.resolve("in.xlsx").toFile();
        DataWithHeaderListener<Person> listener = importRows(in);
        WorkBookData workBookData = new WorkBookData();
        workBookData.setSheetDataList(Collections.singletonList(sheetData));
        File out = dir.resolve("errors.xlsx").toFile();
        try (OutputStream stream = Files.newOutputStream(out.toPath())) {
            // The imported file is used as the template, so the errors are written onto a copy of
            // it.
            ExcelWriter excelWriter = workBookData.createExcelWriter(stream, in);
            // Only the handlers write here. The error text goes to column index 3, the first
            // column after the three headers.
            excelWriter.write(Collections.emptyList(), EasyExcel.writerSheet("导入")
                    .registerWriteHandler(new ErrorMsgWriteHandler(sheetData, listener.getErrorMsgMap()))
                    .registerWriteHandler(new ErrorMsgWriteHandler(sheetData, Arrays.asList("", "", "列表错误")))
                    .build());
            excelWriter.finish();
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
            XSSFSheet sheet = workbook.getSheet("导入");
            assertEquals("列表错误", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("*姓名长度超出3限制。", sheet.getRow(3).getCell(3).getStringCellValue());
            assertEquals("年龄(abc)数据转换异常。", sheet.getRow(5).getCell(3).getStringCellValue());
            // Row 6 had no error, so no cell is created.
            assertNull(sheet.getRow(6).getCell(3));
        }
    }
}
