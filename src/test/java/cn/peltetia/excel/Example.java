/*
 * Runs a round trip. It builds a SheetData with two header levels, a required column and a
 * dropdown column, writes it to an .xlsx through WorkBookData, then reads the file back with
 * DataWithHeaderListener and prints the beans and the per-row error map. The tests reuse
 * createSheetData and export as fixtures. The header row count taken from SheetData is what lines
 * up reading with writing.
 */
package cn.peltetia.excel;

import cn.peltetia.excel.config.CodeNameShowTypeEnum;
import cn.peltetia.excel.data.ExcelRowObj;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SelectorData;
import cn.peltetia.excel.data.SelectorShowValue;
import cn.peltetia.excel.data.SheetData;
import cn.peltetia.excel.data.WorkBookData;
import cn.peltetia.excel.read.DataWithHeaderListener;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 示例：导出一个两级表头、含必填列与下拉列的sheet，再读回并打印数据与错误信息
 */
public class Example {

    /**
     * 一行数据
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Person extends ExcelRowObj {
        /**
         * The field names match the headers' objectField values. Columns with no matching field
         * are kept in the inherited data map, as ImportTest shows.
         */
        private String name;
        private String gender;
        private Integer age;
    }

    /**
     * 下拉选项
     */
    @AllArgsConstructor
    public static class Option implements SelectorShowValue {
        private final String code;
        private final String name;

        @Override
        public String getShowValue(CodeNameShowTypeEnum selectorShowType) {
            // SHOW_NAME shows only the name, and any other type shows "code/name". For example,
            // Option("M", "男") shows "M/男", the same form used in the contents below.
            return selectorShowType == CodeNameShowTypeEnum.SHOW_NAME ? name : code + "/" + name;
        }
    }

    /**
     * 构造示例sheet
     */
    public static SheetData createSheetData() {
        SelectorData genderSelector = new SelectorData()
                .addData(Arrays.asList(new Option("M", "男"), new Option("F", "女")));
        // "<br/>" splits a title into header levels. "基本信息<br/>*姓名" puts 基本信息 over *姓名, so the
        // first two columns share one merged top cell. The leading "*" is drawn in red, as
        // ExportTest asserts.
        List<HeaderObj> headers = Arrays.asList(
                HeaderObj.builder().objectField("name").name("基本信息<br/>*姓名").sortId(0).isRequired(true).width(20).build(),
                HeaderObj.builder().objectField("gender").name("基本信息<br/>性别").sortId(1).selectorData(genderSelector).build(),
                HeaderObj.builder().objectField("age").name("年龄").sortId(2).build());
        SheetData sheetData = new SheetData();
        sheetData.setSheetName("人员");
        sheetData.setHeaders(headers);
        // The second person has a null name in a column marked required, so the read-back should
        // report an error for that row.
        sheetData.setContents(Arrays.asList(new Person("张三", "M/男", 30), new Person(null, "F/女", 25)));
        // With two contents and a prefill count of 5, getContentList returns five rows, which
        // ExportTest checks.
        sheetData.setPrefillRowCount(5);
        return sheetData;
    }

    /**
     * 将数据行（含表头及样式）写入文件
     */
    public static void export(SheetData sheetData, List<List<Object>> rows, String fileName) {
        WorkBookData workBookData = new WorkBookData();
        workBookData.setFileName(fileName);
        workBookData.setSheetDataList(Collections.singletonList(sheetData));
        // The writer must be closed with finish(), otherwise the file is not completed.
        ExcelWriter excelWriter = workBookData.createExcelWriter();
        // false selects plain row writing. ExportTest passes true when filling a template with
        // placeholders.
        excelWriter.write(rows, sheetData.createExcelWriterSheetBuilder(false).build());
        excelWriter.finish();
    }

    /**
     * 参数为输出文件名，默认 example.xlsx
     */
    public static void main(String[] args) {
        String fileName = args.length > 0 ? args[0] : "example.xlsx";
        SheetData sheetData = createSheetData();
        export(sheetData, sheetData.getContentList(), fileName);

        List<Person> rows = new ArrayList<>();
        DataWithHeaderListener<Person> listener = new DataWithHeaderListener<>(Person.class, rows::addAll, sheetData.getHeaders());
        // Reading skips every header row, including the hidden field-name row, so the first row
        // handed to the listener is the first data row.
        EasyExcel.read(fileName, listener).sheet(sheetData.getSheetName()).headRowNumber(sheetData.getHeaderRowCount()).doRead();
        rows.forEach(System.out::println);
        System.out.println("错误信息：" + listener.getErrorMsgMap());
    }
}
