/*
 * Unit tests for merging and converting ExcelRowObj rows, for the SUM formula builder, and for
 * MapToBeanUtil's reflective conversion from map values into typed bean fields.
 */
package cn.peltetia.excel;

import cn.peltetia.excel.Example.Person;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.utils.ExcelFormulaUtil;
import cn.peltetia.excel.utils.MapToBeanUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RowAndUtilTest {

    /**
     * 含各支持类型字段的实体
     */
    @Data
    public static class Bean {
        /**
         * Each field has a type that mapToBean converts, and each one is checked below.
         */
        private String text;
        private BigDecimal amount;
        private LocalDate date;
        private Boolean flag;
        private Integer count;
        private Long total;
        private Double rate;
    }

    @Test
    void mergeRowsKeepsOwnValuesAndRejectsAnotherRow() {
        Person row = new Person("张三", null, 30);
        row.setRowIndex(3);
        row.addDataMap("remark", "好");
        Person other = new Person();
        other.setRowIndex(3);
        other.addDataMap("remark", "差");
        other.addDataMap("level", "高");
        // row keeps its own "好" for remark and gains level from other, because both share row
        // index 3.
        row.mergeRows(other);
        Map<String, Object> expected = new HashMap<>();
        expected.put("remark", "好");
        expected.put("level", "高");
        assertEquals(expected, row.getDataMap());
        other.setRowIndex(4);
        // Rows with different row indexes cannot be merged.
        assertThrows(IllegalArgumentException.class, () -> row.mergeRows(other));
        Person empty = new Person();
        empty.setRowIndex(4);
        // Merging an empty row with the same index keeps other's two entries. In the reverse
        // direction, other's two entries are copied into the empty row.
        assertEquals(2, other.mergeRows(empty).getDataMap().size());
        assertEquals(other.getDataMap(), empty.mergeRows(other).getDataMap());
    }

    @Test
    void convertRowReadsFieldsBeforeDataMap() {
        Person row = new Person("张三", "M/男", 30);
        row.addDataMap("name", "李四");
        row.addDataMap("remark", "好");
        List<HeaderObj> headers = Arrays.asList(
                HeaderObj.builder().objectField("name").build(),
                HeaderObj.builder().objectField("remark").build(),
                HeaderObj.builder().objectField("age").build());
        // A field value wins over the data map, so name is "张三", not "李四". remark exists only in
        // the data map.
        assertEquals(Arrays.asList("张三", "好", 30), row.convertRow(headers));
        // A key missing from both the fields and the data map gives null.
        assertEquals(Arrays.asList("王五", null, 1), new Person("王五", null, 1).convertRow(headers));
    }

    @Test
    void sumFormulaCoversTwelveColumnsOrEverySpanthColumn() {
        // Columns 0 to 11 with step 1 form one block. The formula anchors at M, the column right
        // after the block, and offsets 12 columns to the left.
        assertEquals("IF(COUNTA(OFFSET(INDEX(M:M,ROW(M{row})),0,-12,1,12))>0,"
                + "SUM(OFFSET(INDEX(M:M,ROW(M{row})),0,-12,1,12)),\"\")", ExcelFormulaUtil.getSumFormula(0, 11, 1));
        // Step 2 over columns 1 to 5 lists B, D and F one by one instead.
        assertEquals("IF(COUNTA(B{row},D{row},F{row}) >0,SUM(B{row},D{row},F{row}),\"\")",
                ExcelFormulaUtil.getSumFormula(1, 5, 2));
    }

    @Test
    @SuppressWarnings("deprecation")
    void mapToBeanConvertsEachSupportedType() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "a");
        map.put("amount", "1.50");
        map.put("date", "2026-12-17");
        map.put("flag", "TRUE");
        map.put("count", "7");
        // An Integer value is converted to Long for a Long field.
        map.put("total", 5);
        map.put("rate", "2.5");
        // Keys with no matching field are ignored.
        map.put("unknown", "x");
        Bean bean = MapToBeanUtil.mapToBean(map, Bean.class);
        assertEquals("a", bean.getText());
        assertEquals(new BigDecimal("1.50"), bean.getAmount());
        assertEquals(LocalDate.of(2026, 12, 17), bean.getDate());
        assertTrue(bean.getFlag());
        assertEquals(7, bean.getCount());
        assertEquals(5L, MapToBeanUtil.getFieldValue(bean, "total"));
        assertEquals(2.5, bean.getRate());
        // setFieldValue returns false when the field does not exist.
        assertFalse(MapToBeanUtil.setFieldValue(bean, "unknown", "x"));
        map.put("text", null);
        assertNull(MapToBeanUtil.mapToBean(map, Bean.class).getText());

        Person person = new Person();
        // Inherited fields such as rowIndex are found too, and the string is converted to the
        // field's type.
        assertTrue(MapToBeanUtil.setFieldValue(person, "rowIndex", "4"));
        assertEquals(4, person.getRowIndex());
        assertTrue(MapToBeanUtil.hasField(Person.class, "dataMap"));
        // A primitive target type is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MapToBeanUtil.convertValue(int.class, "1"));
    }
}
