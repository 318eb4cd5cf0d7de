/*
 * Describes one Excel column: the bean field it reads, its title rows, width, freeze, hide and
 * lock flags, format, formula, dropdown data and validation limits. setTitle builds the title list
 * from a name split on Constants.TITLE_SEPARATOR, getTitleName takes the last piece of that split,
 * and the Boolean getters turn null into false.
 */
package cn.peltetia.excel.data;

import cn.peltetia.excel.config.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * excel 表头对象
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class HeaderObj {
    /**
     * 对应数据bean的字段名
     */
    private String objectField;

    /***
     * 对应的模板sheet名称
     */
    private String templateSheetName;

    /**
     * 编码
     */
    private String code;

    /**
     * 名称
     */
    private String name;

    /**
     * 该列标题
     * 长度相同时对应多级表头
     */
    private List<String> title;

    /**
     * 字段排序
     */
    private Integer sortId;

    /**
     * 宽度
     */
    private Integer width;

    /**
     * 是否冻结
     */
    private Boolean fixed;

    /**
     * 是否隐藏
     */
    private Boolean hidden;

    /**
     * 是否锁定
     */
    private Boolean locked;

    /**
     * 数据格式
     */
    private String dataFormat;

    /**
     * 公式字段
     */
    private String formula;

    /**
     * 下拉框数据
     */
    private SelectorData selectorData;

    /**
     * 是否必填
     */
    private Boolean isRequired;

    /**
     * 内容最大长度
     */
    private Integer contentMaxLength;

    /**
     * 根据名称生成title
     * @param titleRows title长度
     * @param titleNames title
     */
    public void setTitle(Integer titleRows, String titleNames) {
        this.title = new ArrayList<>();
        // The field name always sits at index 0, so the list ends with titleRows plus one entries.
        this.title.add(0, objectField);
        List<String> originalList = getTitleList(titleNames);
        if (originalList.size() == titleRows) {
            this.title.addAll(originalList);
        } else {
            // Pads by repeating the last segment or drops extra ones: titleRows 3 with "A<br/>B"
            // gives [field, A, B, B], and titleRows 1 gives [field, A]. titleNames must yield at
            // least one segment when titleRows is above zero.
            this.title.addAll(IntStream.range(0, titleRows)
                    .mapToObj(i -> i < originalList.size() ? originalList.get(i) : originalList.get(originalList.size() - 1))
                    .collect(Collectors.toList()));
        }

    }

    @NonNull
    private List<String> getTitleList(String titleNames) {
        // Null gives an empty list; otherwise the list is fixed-size, so callers must not add to
        // it.
        return titleNames != null ? Arrays.asList(titleNames.split(Constants.TITLE_SEPARATOR)) : new ArrayList<>(0);
    }

    /**
     * 获取别名,取名称按分隔符拆分后的最后一段
     * @return 别名
     */
    public String getTitleName() {
        // A name "Group<br/>Col" yields "Col"; a null name yields "".
        List<String> originalList = getTitleList(this.name);
        if (!originalList.isEmpty()) {
            return originalList.get(originalList.size() - 1);
        }
        return "";
    }

    public SelectorData getSelectorData() {
        // Fills a missing column index from sortId on read, so sortId should be set before the
        // first call; later sortId changes are not copied over.
        if (selectorData != null && selectorData.getColumnIndex() == null) {
            selectorData.setColumnIndex(this.sortId);
        }
        return selectorData;
    }

    /**
     * 是否必填
     */
    public Boolean getIsRequired() {
        // Null counts as false, as in the three getters below.
        return Boolean.TRUE.equals(isRequired);
    }

    /**
     * 是否固定
     */
    public Boolean getFixed() {
        return Boolean.TRUE.equals(fixed);
    }

    /**
     * 是否隐藏
     */
    public Boolean getHidden() {
        return Boolean.TRUE.equals(hidden);
    }

    /**
     * 是否锁定
     * */
    public Boolean getLocked() {
        return Boolean.TRUE.equals(locked);
    }

}
