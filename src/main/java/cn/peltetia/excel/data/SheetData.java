/*
 * Holds one exported sheet's headers and rows and derives what EasyExcel needs from them: header
 * lists, row value lists padded with blank rows for template styling, lookup maps and dropdown
 * option lists. Most getters cache their result in a field on first call, so headers and contents
 * should be set before any getter runs. Most derivations stream over headers without a null check.
 * createExcelWriterSheetBuilder passes this object to each write handler it registers, so the
 * handlers work from the same cached state.
 */
package cn.peltetia.excel.data;

import cn.peltetia.excel.config.Constants;
import cn.peltetia.excel.global.ColumnWidthStyleStrategyExt;
import cn.peltetia.excel.global.HorizontalCellStyleStrategyExt;
import cn.peltetia.excel.global.VerticalCellStyleStrategyExt;
import cn.peltetia.excel.utils.MapToBeanUtil;
import cn.peltetia.excel.write.SelectorWriteHandler;
import cn.peltetia.excel.write.SheetHiddenWriteHandler;
import cn.peltetia.excel.write.TemplateWriteHandler;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;

/**
 * 要导出的Sheet 的数据
 */
@Data
public class SheetData {
    /** sheet名称 */
    private String sheetName;
    /** 包含：excel的列的表头名称、表头顺序、对应的字段名、单元格数据类型 */
    private List<HeaderObj> headers;
    /** 组装表头 */
    private List<List<String>> headerList;

    /** 组装要填充的内容数据 */
    private List<? extends ExcelRowObj> contents;
    /**
     * Cached row values, one inner list per row in header order.
     */
    private List<List<Object>> contentList;
    /** 总表头数据行数 */
    private Integer headerRowCount;
    /**
     * Taken from the size of contents on first read and not recomputed if contents changes later.
     */
    private Integer contentRowCount;
    /** 预留的填充数据行数，由于模板填充使用，预留部分空白行进行带单元格格式的填充 */
    private Integer prefillRowCount;
    /** 数据表中字段、下标索引辅助map */
    private Map<Integer,HeaderObj> indexHeaderMap;
    /**
     * The key is each header's objectField.
     */
    private Map<String,HeaderObj> fieldHeaderMap;
    /** 下拉框的源数据sheet名称 */
    private String dictSheetName;
    /** 下拉框的源数据，key为表头的排序下标，value是下拉框的数组 */
    private Map<Integer, List<String>> selectMap;
    /** sheet页保护密码 */
    public String protectSheetPassword = Constants.PROTECT_SHEET_PASSWORD;
    /** 标题是否冻结 */
    public Boolean needFreezeTitle = Constants.NEED_FREEZE_TITLE;

    public List<List<String>> getHeaderList() {
        if (headerList == null) {
            // Each header's setTitle is called with the last header row index (headerRowCount - 1)
            // and its name, and its getTitle is collected. The result is cached, so this runs only
            // on the first call.
            headerList = headers.stream().map(item -> {
                item.setTitle(this.getHeaderRowCount() - 1, item.getName());
                return item.getTitle();
            }).collect(Collectors.toList());
        }

        return headerList;
    }

    /**
     * 获取一次性写入到导出Excel的表格：表头字段填充表达式行及预留的空白行
     *
     * @return 用于填充表格的数据集合
     */
    public List<List<Object>> getFillPlaceholderList() {
        // The first row holds EasyExcel fill expressions, for example objectField "name" gives
        // "{.name}".
        List<List<Object>> list = new ArrayList<>();
        // 填充表头字段表达式
        list.add(headers.stream().map(item -> "{." + item.getObjectField() + "}").collect(Collectors.toList()));

        // 填充预留的空白行及数据
        this.setContents(new ArrayList<>());
        // Contents are reset to an empty list first. If contentList was not built yet, the result
        // is then only blank rows up to the prefill count.
        list.addAll(getContentList());

        return list;
    }

    /**
     * 组装要填充的内容数据，不足预填充行数时补充空行
     *
     * @return 用于填充表格的内容数据
     */
    public List<List<Object>> getContentList() {
        if (contentList == null) {
            if (contents != null) {
                contentList = contents.stream()
                        .map(this::mapContentToRow).collect(Collectors.toList());
            } else {
                contentList = new ArrayList<>();
            }
        }
        // This runs on every call. With a prefill count of 10 and 3 rows, 7 rows are appended,
        // each holding one null per header.
        if (contentList.size() < this.getPrefillRowCount()) {
            // 填充预留的空白行
            List<List<Object>> prefillList = IntStream.range(contentList.size(), this.getPrefillRowCount())
                    .mapToObj(i -> mapContentToRow(null)).collect(Collectors.toList());
            contentList.addAll(prefillList);
        }
        return contentList;
    }

    public List<Map<String, Object>> getContentMapList() {
        // Each row becomes a map keyed by objectField, with missing values turned into "".
        // contents must be non-null, and toMap throws on a duplicate objectField.
        return contents.stream()
                .map(item -> this.headers.stream().collect(Collectors.toMap(HeaderObj::getObjectField, header -> {
                    Object obj;
                    if (MapToBeanUtil.hasField(item.getClass(), header.getObjectField())) {
                        // 属性
                        obj = MapToBeanUtil.getFieldValue(item, header.getObjectField());
                    } else {
                        // Map
                        obj = item.getDataMap() == null ? null : item.getDataMap().get(header.getObjectField());
                    }
                    return obj != null ? obj : "";
                })))
                .collect(Collectors.toList());
    }

    private List<Object> mapContentToRow(ExcelRowObj item) {
        return this.headers.stream().map(header -> {
            // A null item yields one null per header, which is how blank prefill rows are made.
            if (item == null) {
                return null;
            }
            // A real field on the row class takes priority over a same-named key in its dataMap.
            if (MapToBeanUtil.hasField(item.getClass(), header.getObjectField())) {
                return MapToBeanUtil.getFieldValue(item, header.getObjectField());
            } else {
                return item.getDataMap() == null ? null : item.getDataMap().get(header.getObjectField());
            }
        }).collect(Collectors.toList());
    }


    /**
     * 合并行的行数
     */
    public Integer getHeaderRowCount() {
        if (headerRowCount == null) {
            // Each header needs one row per separator-split part plus one. For example, a name
            // that splits into 2 parts needs 3 rows. The maximum over all headers is used, or 1
            // when there are no headers.
            headerRowCount = headers.stream().mapToInt((item) -> item.getName().split(Constants.TITLE_SEPARATOR).length + 1).max().orElse(1);
        }
        return headerRowCount;
    }

    public Integer getContentRowCount() {
        if (contentRowCount == null) {
            if (getContents() == null) {
                contentRowCount = 0;
            } else {
                contentRowCount = getContents().size();
            }
        }
        return contentRowCount;
    }

    /**
     * 预填充行数，如果 实际内容行数大于 Excel 默认行数，则用实际内容行数
     * prefillRowCount 大于内容行数时，预填充空内容，用来设置表格样式
     *
     * @return 预填充行数
     */
    public Integer getPrefillRowCount() {
        if (prefillRowCount == null) {
            prefillRowCount = Constants.PREFILL_ROWS;
        }
        // This is re-applied on every call, so the prefill count never drops below the content
        // count. For example, 20 reserved rows and 35 contents give 35.
        prefillRowCount = Math.max(prefillRowCount, getContentRowCount());
        return prefillRowCount;
    }


    /**
     * 获取 索引====表头的map
     *
     * @return Map<Integer, HeaderObj>
     */
    public Map<Integer, HeaderObj> getIndexHeaderMap() {
        if (indexHeaderMap == null) {
            // toMap throws IllegalStateException when two headers share a sortId.
            indexHeaderMap = headers.stream()
                    .collect(Collectors.toMap(HeaderObj::getSortId, (item) -> item));
        }
        return indexHeaderMap;
    }

    public Map<String, HeaderObj> getFieldHeaderMap() {
        if (fieldHeaderMap == null) {
            fieldHeaderMap = headers.stream()
                    .collect(Collectors.toMap(HeaderObj::getObjectField, (item) -> item));
        }
        return fieldHeaderMap;
    }

    public String getDictSheetName() {
        if (dictSheetName == null && this.getSelectMap() != null
                && !this.getSelectMap().isEmpty()) {
            // The name is set only when some header uses the default dictionary sheet; otherwise
            // it stays null.
            dictSheetName = sheetName + "\u4e0b\u62c9\u6570\u636e\u6e90";
        }
        return dictSheetName;
    }

    public Map<Integer, List<String>> getSelectMap() {
        if (selectMap == null) {
            // Only headers whose selector uses the default dictionary sheet are included. Their
            // option texts are listed in option order, keyed by sortId.
            selectMap = this.headers.stream()
                    .filter(item -> item.getSelectorData() != null && item.getSelectorData().isDefaultDictSheet())
                    .collect(Collectors.toMap(HeaderObj::getSortId, item -> new ArrayList<>(item.getSelectorData().getDataMap().keySet())));
        }
        return selectMap;
    }

    public ExcelWriterSheetBuilder createExcelWriterSheetBuilder(Boolean onlyFillData) {
        // 创建Excel Sheet 页
        ExcelWriterSheetBuilder excelWriterSheetBuilder = EasyExcel.writerSheet(this.getSheetName())
                .useDefaultStyle(false);
        // A null onlyFillData throws on unboxing. When it is true, the header and style handlers
        // are skipped.
        if (!onlyFillData) {
            excelWriterSheetBuilder
                    .head(this.getHeaderList())
                    .registerWriteHandler(HorizontalCellStyleStrategyExt.getInstance())
                    .registerWriteHandler(new ColumnWidthStyleStrategyExt(this))
                    .registerWriteHandler(new VerticalCellStyleStrategyExt(this))
                    .registerWriteHandler(new TemplateWriteHandler(this))
                    .registerWriteHandler(new SheetHiddenWriteHandler(this));
        }
        // The dropdown handler is registered in both modes.
        excelWriterSheetBuilder.registerWriteHandler(new SelectorWriteHandler(this));
        return excelWriterSheetBuilder;
    }

}
