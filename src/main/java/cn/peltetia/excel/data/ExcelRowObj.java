package cn.peltetia.excel.data;

import cn.peltetia.excel.utils.MapToBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * excel中的一行数据对应的对象， 可用于表间关联的数据合并未该对象
 *
 */
@Data
public abstract class ExcelRowObj {
    /**
     * excel行号
     */
    private Integer rowIndex;

    /**
     *  关联的中间表数据
     */
    private Map<String, Object> dataMap;

    /**
     * 向数据Map中添加一个数据
     * @param key 字段
     * @param value 值
     */
    public void addDataMap(String key, Object value) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(key, value);
    }

    /**
     * 判断两个对象是否为同一行
     * @param newRow 另一个对象
     * @return true || false
     */
    public Boolean isSameRow(ExcelRowObj newRow) {
        // Two rows whose rowIndex are both null count as the same row.
        return Objects.equals(this.rowIndex, newRow.rowIndex);
    }

    /**
     * 合并两个行对象的数据，如果两个对象有重复的key， 将忽略相关数据
     *
     * @param newRow 要合并的另一个对象对象
     * @return 当前对象
     */
    public ExcelRowObj mergeRows(ExcelRowObj newRow) {
        if (Boolean.FALSE.equals(isSameRow(newRow))) {
            throw new IllegalArgumentException("行号不一致");
        }
        // On duplicate keys this row's value is kept. A row whose addDataMap was never called has a
        // null map, which adds nothing.
        if (newRow.getDataMap() != null) {
            if (dataMap == null) {
                dataMap = new HashMap<>();
            }
            newRow.getDataMap().forEach((k, v) -> this.getDataMap().putIfAbsent(k, v));
        }
        return this;
    }

    /**
     * 根据表头转换出一行数据
     * @param headers 表头
     * @return 数据
     */
    public List<Object> convertRow(List<HeaderObj> headers) {
        List<Object> row = new ArrayList<>();
        Object value;
        for (HeaderObj header : headers) {
            // A declared field wins over a dataMap entry with the same name; dataMap is consulted
            // only when the class has no such field.
            if (MapToBeanUtil.hasField(this.getClass(), header.getObjectField())) {
                value = MapToBeanUtil.getFieldValue(this, header.getObjectField());
            } else {
                // A null dataMap gives null.
                value = getDataMap() == null ? null : getDataMap().get(header.getObjectField());
            }
            row.add(value);
        }
        return row;
    }

}
