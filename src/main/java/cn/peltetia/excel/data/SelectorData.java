/*
 * Describes one dropdown column: which sheet holds its options, how each option is shown, and the
 * data-validation range that points Excel at them. The getters fill in defaults on first read: an
 * empty sheet name becomes the built-in default name, and a null type becomes SHOW_CODE_NAME.
 * getDataMap indexes the options by their shown text under the current type.
 * getValidationConstraint turns the column index and the option count into a sheet range
 * reference.
 */
package cn.peltetia.excel.data;

import cn.peltetia.excel.config.CodeNameShowTypeEnum;
import cn.peltetia.excel.config.Constants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.poi.ss.util.CellReference;

@Data
public class SelectorData {
    /** 数据源中，下拉sheet的名称，不填则为 下拉数据源 */
    private String dictSheetName;

    /** 下拉数据所在的列 */
    private Integer columnIndex;

    /** 设置的下拉列表值的范围 */
    private String validationConstraint;

    /** 下拉框展示类型 */
    private CodeNameShowTypeEnum selectorType;

    /** 下拉Sheet中展示的源数据 */
    private List<? extends SelectorShowValue> data;
    /**
     * Built on demand by getDataMap from data, keyed by each option's show value.
     */
    private Map<String, ? extends SelectorShowValue> dataMap;

    /** 链式设置 data */
    public SelectorData addData(List<? extends SelectorShowValue> data) {
        this.data = data;
        return this;
    }

    public String getDictSheetName() {
        if (dictSheetName == null || dictSheetName.isEmpty()) {
            // The default is written back to the field, so this getter and isDefaultDictSheet see
            // the same name.
            dictSheetName = "\u4e0b\u62c9\u6570\u636e\u6e90";
        }
        return dictSheetName;
    }

    public CodeNameShowTypeEnum getSelectorType() {
        if (selectorType == null) {
            selectorType = CodeNameShowTypeEnum.SHOW_CODE_NAME;
        }
        return selectorType;
    }

    public Integer getSelectorDataSize() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    public Map<String, ? extends SelectorShowValue> getDataMap() {
        if (dataMap == null && data != null) {
            // Duplicate show values keep the first entry because of the (v1, v2) -> v1 merge.
            // LinkedHashMap keeps list order, so the keys come out in option order. When data is
            // null the map stays null.
            dataMap = data.stream().collect(Collectors.toMap(
                    (vo) -> vo.getShowValue(this.getSelectorType()),
                    v -> v, (v1, v2) -> v1, LinkedHashMap::new));
        }
        return dataMap;
    }

    public boolean isDefaultDictSheet() {
        // This is true both when the name was left empty and when it was set to the default name
        // explicitly.
        return "\u4e0b\u62c9\u6570\u636e\u6e90".equals(this.getDictSheetName());
    }

    /**
     * 获取下拉校验的范围
     * $_COLUMN 为占位符，如果没有设置范围，这里会自动生成
     * 将$_COLUMN 替换为Excel字母，$_ROW 替换为数据行号
     */
    public String getValidationConstraint(String sheetDictName) {
        // Without a column there is no range to build.
        if (columnIndex == null) {
            return null;
        }

        // The column index is zero-based, for example 0 gives "A" and 27 gives "AB".
        String excelColumn = CellReference.convertNumToColString(columnIndex);
        if (validationConstraint == null) {
            // For example, with the default sheet, sheetDictName "S", columnIndex 2 and five
            // options, the result is "S!$C$1:$C$5". The result is stored in the field, so later
            // calls take the replace branch and keep the first sheetDictName.
            validationConstraint = isDefaultDictSheet() ? sheetDictName : getDictSheetName();
            validationConstraint += "!$" + excelColumn + "$1:$" + excelColumn + "$" + this.getSelectorDataSize();
        } else {
            // The placeholders are replaced in the field itself, so they are substituted only
            // once, using the option count at that time.
            validationConstraint = validationConstraint.replace(Constants.$_COLUMN, excelColumn)
                    .replace(Constants.$_ROW, String.valueOf(this.getSelectorDataSize()));
        }
        return validationConstraint;
    }

}
