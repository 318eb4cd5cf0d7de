/*
 * Reads sheet rows as maps from column index to cell without a model class, maps each column to a
 * field name through its header title, and turns each row into an entity, or into null when no
 * class is given. invokeHead must run first to fill indexFieldMap; invoke then converts and
 * buffers rows, passing the buffer to the consumer each time it reaches batchCount;
 * doAfterAllAnalysed passes whatever remains. Cell conversion failures are collected per row in
 * errorMsgMap without being rethrown, and other exceptions are only logged.
 */
package cn.peltetia.excel.read;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.enums.ReadDefaultReturnEnum;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.data.CellData;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.listener.IgnoreExceptionReadListener;
import com.alibaba.excel.read.metadata.holder.ReadSheetHolder;
import com.alibaba.excel.support.cglib.beans.BeanMap;
import com.alibaba.excel.util.BeanMapUtils;
import com.alibaba.excel.util.ClassUtils;
import com.alibaba.excel.util.ConverterUtils;
import com.alibaba.excel.util.DateUtils;
import com.alibaba.excel.util.MapUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 无Bean映射数据的读取，按表头标题映射到实体类字段，
 * <p>
 * 读取的数据按批交给消费者处理
 */
public abstract class DataNoModelListener<T> implements IgnoreExceptionReadListener<Map<Integer, ReadCellData<?>>> {
    private static final Logger log = LoggerFactory.getLogger(DataNoModelListener.class);

    /**
     * 标题与字段名的映射
     */
    private final Map<String, String> titleFieldMap;
    /**
     * key/index为数据中列号，value为字段名
     */
    protected final Map<Integer, String> indexFieldMap = new HashMap<>();
    /**
     * 导入的数据类型
     */
    protected final Class<T> entityClass;
    /**
     * 批量导入的临时数据
     */
    protected final List<T> importList = new ArrayList<>();
    /**
     * 每批分多少个, 默认5000
     */
    protected final int batchCount;

    /**
     * （可选）消费数据（流式处理），可以用于实现导入需要的具体事务
     */
    protected final Consumer<List<T>> consumer;

    /**
     * 每一行存在的问题
     * KEY：行索引，VALUE：该行的错误信息
     */
    protected Map<Integer, String> errorMsgMap = new HashMap<>();

    /**
     * 处理起始时间
     */
    protected Long startTime = null;

    /**
     * Uses a batch size of 5000 rows.
     */
    public DataNoModelListener(Class<T> entityClass, Map<String, String> titleFieldMap, Consumer<List<T>> function) {
        this(entityClass, titleFieldMap, function, 5000);
    }

    /**
     * A null title map becomes empty, so every column's field name falls back to its title. A
     * batchCount of zero or less passes each row to the consumer on its own, because the size
     * check is true after every add.
     */
    public DataNoModelListener(Class<T> entityClass, Map<String, String> titleFieldMap, Consumer<List<T>> function, int batchCount) {
        this.entityClass = entityClass;
        this.titleFieldMap = titleFieldMap != null ? titleFieldMap : new HashMap<>();
        this.consumer = function;
        this.batchCount = batchCount;
    }

    /**
     * 读取表头，建立列号与字段名的映射
     *
     * @param headMap  表头信息
     * @param context analysis context
     */
    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        log.info("表头信息：{}", headMap);
        // The clock starts at the header, so the time logged at the end covers header and rows
        // together.
        startTime = System.currentTimeMillis();
        headMap.forEach((index, title) -> {
            // A title found in titleFieldMap maps to its field name, and any other title is used
            // as the field name itself. putIfAbsent keeps the first mapping of a column index if
            // headers are read again.
            this.indexFieldMap.putIfAbsent(index, this.titleFieldMap.getOrDefault(title.getStringValue(), title.getStringValue()));
        });
        log.info("表头信息：{}", indexFieldMap);
    }

    /**
     * 这个每一条数据解析都会来调用
     *
     * @param cellDataMap 一行数据
     * @param context     analysis context
     */
    @Override
    public void invoke(Map<Integer, ReadCellData<?>> cellDataMap, AnalysisContext context) {
        log.debug("解析到一条数据:{}", cellDataMap);
        // The row's cells are taken from the context's row holder, and the parameter is only
        // logged; the double cast is needed because the holder's map has a different value type.
        Map<Integer, ReadCellData<?>> readCellDataMap = (Map<Integer, ReadCellData<?>>) (Map<Integer, ?>) context.readRowHolder().getCellMap();
        // Null entities are added too, so batches count rows, not objects.
        importList.add(dataToEntity(readCellDataMap, context));
        if (importList.size() >= batchCount) {
            // The consumer receives the same list that is cleared right after accept returns, so
            // it must copy any rows it keeps.
            if (consumer != null) {
                consumer.accept(importList);
            }
            // 处理完成清理 list
            importList.clear();
        }
    }

    /**
     * 所有数据解析完成了 都会来调用
     *
     * @param analysisContext context
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // 处理最后遗留的数据
        if (CollectionUtils.isNotEmpty(importList)) {
            if (consumer != null) {
                consumer.accept(importList);
            }
        }
        // Clearing also runs when nothing was left, so the listener ends with an empty buffer.
        importList.clear();
        // Whole seconds by integer division, e.g. 2500 ms logs 2; 0 when no header row was read.
        log.info("本轮所有数据更新完成！{}秒", startTime == null ? 0 : (System.currentTimeMillis() - startTime) / 1000);
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        // Only cell conversion failures are recorded, keyed by row index. A second failure in the
        // same row is appended by merge, for example "abc数据转换异常。12数据转换异常。". Other exceptions are
        // logged and not rethrown.
        if (exception instanceof ExcelDataConvertException) {
            // 如果是某一个单元格的转换异常 能获取到具体行号
            ExcelDataConvertException e = (ExcelDataConvertException) exception;
            // 获取数据所在具体行号
            Integer rowIndex = e.getRowIndex();
            this.errorMsgMap.merge(rowIndex, getValue(e.getCellData()) + "数据转换异常。"
                    , (oldValue, newValue) -> oldValue + newValue);
        } else {
            log.error(exception.getMessage(), exception);
        }
    }

    /**
     * 获取值，各种类型的处理
     *
     * @param cellData cellData
     * @return 具体的值
     */
    protected Object getValue(CellData<?> cellData) {
        // Types other than string, number and boolean, such as empty or error cells, give null,
        // which the error message then prints as "null".
        Object object = null;
        CellDataTypeEnum type = cellData.getType();
        switch (type) {
            case STRING:
                object = cellData.getStringValue();
                break;
            case NUMBER:
                object = cellData.getNumberValue();
                break;
            case BOOLEAN:
                object = cellData.getBooleanValue();
                break;
            default:
                break;
        }
        return object;
    }

    /**
     * 转换实体类，有类就转换对象，没类就返回null
     * <p>
     * 子类可以复写此方法
     *
     * @param data    当前行数据Map
     * @param context analysis context
     * @return 具体对象信息
     */
    protected T dataToEntity(Map<Integer, ReadCellData<?>> data, AnalysisContext context) {
        // Without an entity class every row becomes null; subclasses can override this to use
        // buildToMap instead.
        if (entityClass != null) {
            return buildToEntity(data, context);
        }
        return null;
    }

    /**
     * 数据转Map<String, Object>，其中String为字段名，Object为当前字段数据
     *
     * @param cellDataMap 当前行数据Map
     * @param context     context
     * @return map数据
     */
    protected Map<String, Object> buildToMap(Map<Integer, ReadCellData<?>> cellDataMap, AnalysisContext context) {
        // Only header-mapped columns are read, so cells in columns without a header are dropped. A
        // mapped column with no cell still gets its key with a null value.
        ReadSheetHolder readSheetHolder = context.readSheetHolder();
        // 根据字段列表，转换单元格实际内容
        Map<String, Object> map = MapUtils.newLinkedHashMapWithExpectedSize(this.indexFieldMap.size());
        for (Map.Entry<Integer, String> indexField : this.indexFieldMap.entrySet()) {
            Integer index = indexField.getKey();
            String fieldName = indexField.getValue();
            ReadCellData<?> cellData = cellDataMap.get(index);
            if (cellData == null) {
                map.put(fieldName, null);
                continue;
            }
            // In STRING mode each cell uses default conversion with no target type. In every other
            // mode the cell is first converted into a typed ReadCellData, and READ_CELL_DATA keeps
            // that wrapper while the remaining modes store only its data.
            ReadDefaultReturnEnum readDefaultReturn = context.readWorkbookHolder().getReadDefaultReturn();
            if (readDefaultReturn == ReadDefaultReturnEnum.STRING) {
                map.put(fieldName, ConverterUtils.convertToJavaObject(cellData, null, null,
                        readSheetHolder.converterMap(), context, context.readRowHolder().getRowIndex(), index));
            } else {
                ReadCellData<?> convertedReadCellData = convertReadCellData(cellData,
                        readDefaultReturn, readSheetHolder, context, index);
                if (readDefaultReturn == ReadDefaultReturnEnum.READ_CELL_DATA) {
                    map.put(fieldName, convertedReadCellData);
                } else {
                    map.put(fieldName, convertedReadCellData.getData());
                }
            }
        }
        return map;
    }

    /**
     * 按单元格类型转换为包含具体对象的ReadCellData
     *
     * @param cellData          cellData
     * @param readDefaultReturn readDefaultReturn
     * @param readSheetHolder   readSheetHolder
     * @param context           context
     * @param columnIndex       columnIndex
     * @return 包含具体对象的cellData
     */
    private ReadCellData<?> convertReadCellData(ReadCellData<?> cellData, ReadDefaultReturnEnum readDefaultReturn,
                                                ReadSheetHolder readSheetHolder, AnalysisContext context,
                                                Integer columnIndex) {
        // The target type follows the cell type. String, empty, direct-string and error cells give
        // String; a number with a date format, such as "yyyy-mm-dd", gives LocalDateTime; other
        // numbers give BigDecimal; booleans give Boolean; anything else gives the library's
        // default type.
        Class<?> classGeneric;
        switch (cellData.getType()) {
            case STRING:
            case EMPTY:
            case DIRECT_STRING:
            case ERROR:
                classGeneric = String.class;
                break;
            case NUMBER:
                DataFormatData dataFormatData = cellData.getDataFormatData();
                if (dataFormatData != null
                        && DateUtils.isADateFormat(dataFormatData.getIndex(), dataFormatData.getFormat())) {
                    classGeneric = LocalDateTime.class;
                } else {
                    classGeneric = BigDecimal.class;
                }
                break;
            case BOOLEAN:
                classGeneric = Boolean.class;
                break;
            default:
                classGeneric = ConverterUtils.defaultClassGeneric;
                break;
        }
        return (ReadCellData<?>) ConverterUtils.convertToJavaObject(cellData, null, ReadCellData.class, classGeneric,
                null, readSheetHolder.converterMap(), context, context.readRowHolder().getRowIndex(), columnIndex);
    }

    /**
     * 数据转实体类，实体类中不存在的字段以字段名为key存入 dataMap 属性
     *
     * @param cellDataMap 当前行数据Map
     * @param context     context
     * @return 指定的实体类
     */
    protected T buildToEntity(Map<Integer, ReadCellData<?>> cellDataMap, AnalysisContext context) {
        T resultModel;
        try {
            // The entity needs an accessible no-arg constructor; a failure is raised as a
            // conversion error for this row at column 0 with an empty cell.
            resultModel = this.entityClass.newInstance();
        } catch (Exception e) {
            throw new ExcelDataConvertException(context.readRowHolder().getRowIndex(), 0,
                    new ReadCellData<>(CellDataTypeEnum.EMPTY), null, "Can not instance class: " + entityClass.getName(), e);
        }
        ReadSheetHolder readSheetHolder = context.readSheetHolder();
        // 根据字段列表，转换单元格实际内容
        BeanMap beanMap = BeanMapUtils.create(resultModel);
        // Columns with no cell in this row are skipped, so those fields keep their default values.
        for (Map.Entry<Integer, String> indexField : this.indexFieldMap.entrySet()) {
            Integer index = indexField.getKey();
            String fieldName = indexField.getValue();
            ReadCellData<?> cellData = cellDataMap.get(index);
            if (cellData == null) {
                continue;
            }
            Object value = null;
            try {
                // getDeclaredField finds only fields declared on the entity class itself, so a
                // field inherited from a superclass takes the dataMap path below. A null converted
                // value leaves the field unchanged.
                value = ConverterUtils.convertToJavaObject(cellData, entityClass.getDeclaredField(fieldName),
                        ClassUtils.declaredExcelContentProperty(beanMap, this.entityClass, fieldName, readSheetHolder),
                        readSheetHolder.converterMap(), context, context.readRowHolder().getRowIndex(), index);
                if (value != null) {
                    beanMap.put(fieldName, value);
                }
            } catch (NoSuchFieldException e) {
                // A column whose field name is not a declared field is stored in the entity's
                // dataMap property, which is created as a HashMap when absent. For example, a
                // column titled "备注" with no matching field ends up as {"备注": value}.
                Object noFieldData = beanMap.get("dataMap");
                if (noFieldData == null) {
                    noFieldData = new HashMap<>();
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> noFieldDataMap = (Map<String, Object>) noFieldData;
                value = ConverterUtils.convertToJavaObject(cellData, null, null,
                        readSheetHolder.converterMap(), context, context.readRowHolder().getRowIndex(), index);
                noFieldDataMap.put(fieldName, value);
                beanMap.put("dataMap", noFieldDataMap);
            }
        }
        return resultModel;
    }

    /**
     * Returns the live map the listener keeps filling, keyed by row index, not a copy.
     */
    public Map<Integer, String> getErrorMsgMap() {
        return errorMsgMap;
    }
}
