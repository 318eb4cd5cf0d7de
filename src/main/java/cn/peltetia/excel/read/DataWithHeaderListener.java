/*
 * Reads sheet rows without a fixed model and checks each data row against per-column HeaderObj
 * settings. invokeHead fills the inherited indexFieldMap (column index to header text) from the
 * first header row, and it must run before any data row for the checks to find their columns.
 * dataToEntity then maps each cell through that header text to a HeaderObj keyed by object field,
 * and appends length and required-field messages to the inherited errorMsgMap under the row index.
 * onException records conversion failures in the same map and adds a blank entity carrying only
 * the row index to importList.
 */
package cn.peltetia.excel.read;

import cn.peltetia.excel.data.ExcelRowObj;
import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.utils.MapToBeanUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * ClassName: DataWithHeaderListener
 * Description: 根据标题读取excel数据
 **/
@Slf4j
public class DataWithHeaderListener<T extends ExcelRowObj> extends DataNoModelListener<T> {

    /**
     * Keyed by HeaderObj object field; it stays empty when no header list is given, and then no
     * cell is checked.
     */
    private Map<String, HeaderObj> headersMap = new HashMap<>();

    public DataWithHeaderListener(Class<T> entityClass, Consumer<List<T>> function) {
        // Batch size defaults to 5000 when the caller gives none.
        this(entityClass, function, 5000);
    }

    public DataWithHeaderListener(Class<T> entityClass, Consumer<List<T>> function, int batchCount) {
        super(entityClass, null, function, batchCount);
    }

    public DataWithHeaderListener(Class<T> entityClass, Consumer<List<T>> function, List<HeaderObj> headers) {
        this(entityClass, function, 5000, headers);
    }

    public DataWithHeaderListener(Class<T> entityClass, Consumer<List<T>> function, int batchCount, List<HeaderObj> headers) {
        this(entityClass, function, batchCount);
        // Headers that share an object field keep the first one listed; a null header list fails
        // here with NullPointerException.
        this.headersMap = headers.stream().collect(Collectors.toMap(HeaderObj::getObjectField, v -> v, (v1, v2) -> v1));
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        this.startTime = System.currentTimeMillis();
        // Fills only while the map is empty, so with several header rows only the first to arrive
        // sets the column names.
        if (indexFieldMap.isEmpty()) {
            for (Map.Entry<Integer, ReadCellData<?>> headEntry : headMap.entrySet()) {
                indexFieldMap.put(headEntry.getKey(), headEntry.getValue().getStringValue());
            }
            log.info("表头信息：{}", indexFieldMap);
        }
    }

    @Override
    protected T dataToEntity(Map<Integer, ReadCellData<?>> data, AnalysisContext context) {
        T t = super.dataToEntity(data, context);
        t.setRowIndex(context.readRowHolder().getRowIndex());
        // The same row index is the errorMsgMap key, which ties messages to the entity's rowIndex.
        Integer rowIndex = context.readRowHolder().getRowIndex();
        for (Map.Entry<Integer, ReadCellData<?>> readCellDataEntry : data.entrySet()) {
            // Two lookups: column index to header text, then header text to HeaderObj, so the
            // header cell text must equal the object field; a column with no match yields null and
            // is not checked.
            HeaderObj headerObj = headersMap.get(indexFieldMap.get(readCellDataEntry.getKey()));
            if (headerObj != null) {
                String titleName = headerObj.getTitleName();
                Object value = super.getValue(readCellDataEntry.getValue());
                // 长度校验
                if (headerObj.getContentMaxLength() != null && value != null && value.toString().length() > headerObj.getContentMaxLength()) {
                    // Length is counted on the value's string form: with a limit of 10,
                    // "abcdefghijkl" (12 chars) adds a message, and merge joins it after any
                    // earlier message for this row.
                    errorMsgMap.merge(rowIndex, titleName + "长度超出" + headerObj.getContentMaxLength() + "限制。", (oldValue, newValue) -> oldValue + newValue);
                }
                // Only Boolean.TRUE makes a column required, so a null flag means optional, and
                // only a null value counts as missing.
                if (Boolean.TRUE.equals(headerObj.getIsRequired()) && value == null) {
                    errorMsgMap.merge(rowIndex, titleName + "不能为空", (oldValue, newValue) -> oldValue + newValue);
                }
            }
        }
        return t;
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        if (exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException e = (ExcelDataConvertException) exception;
            Integer rowIndex = e.getRowIndex();
            Integer columnIndex = e.getColumnIndex();
            // The failing column is resolved through the same two lookups, and an unmatched column
            // leaves the title empty in the message.
            HeaderObj headerObj = headersMap.get(indexFieldMap.get(columnIndex));
            String titleName = headerObj != null ? headerObj.getTitleName() : "";
            errorMsgMap.merge(rowIndex, titleName + "(" + super.getValue(e.getCellData()) + ")数据转换异常。", (oldValue, newValue) -> oldValue + newValue);
        } else {
            // Other exceptions are only logged and nothing is rethrown, so reading carries on with
            // the next row.
            log.error(exception.getMessage(), exception);
        }

        // A blank entity with just the row index stands in for the failed row so it is still
        // handed on with the import list.
        T t = MapToBeanUtil.newInstance(entityClass);
        t.setRowIndex(context.readRowHolder().getRowIndex());
        importList.add(t);
    }
}
