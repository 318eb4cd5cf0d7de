/*
 * Supplies one shared head and content style: header cells get a bold, 10-point black font on a
 * pale blue fill and are locked, while content cells are unlocked. Once a sheet is protected, only
 * the content cells can be edited. The instance is built lazily under double-checked locking, and
 * VerticalCellStyleStrategyExt reads its header font to keep the required-field headers
 * consistent.
 */
package cn.peltetia.excel.global;

import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 头部单元格以及内容单元格样式（单例类）
 */
public class HorizontalCellStyleStrategyExt extends HorizontalCellStyleStrategy {

    /**
     * volatile is needed for double-checked locking, so another thread never sees a reference to a
     * half-built instance.
     */
    private static volatile HorizontalCellStyleStrategyExt instance;

    private HorizontalCellStyleStrategyExt() {
    }

    /**
     * 私有构造方法，只能通过 getInstance 获取实例
     *
     * @param headWriteCellStyle    头部样式
     * @param contentWriteCellStyle 内容部分样式
     */
    private HorizontalCellStyleStrategyExt(WriteCellStyle headWriteCellStyle, WriteCellStyle contentWriteCellStyle) {
        super(headWriteCellStyle, contentWriteCellStyle);
    }

    public static HorizontalCellStyleStrategyExt getInstance() {
        // 防止多线程引起数据不一致的问题
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two instances.
            synchronized (HorizontalCellStyleStrategyExt.class) {
                if (instance == null) {
                    WriteCellStyle headWriteCellStyle = new WriteCellStyle();
                    // 表头填充色
                    headWriteCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

                    // 头部字体
                    WriteFont headWriteFont = new WriteFont();
                    // 字体大小
                    headWriteFont.setFontHeightInPoints((short) 10);
                    // 字体颜色
                    headWriteFont.setColor(IndexedColors.BLACK.getIndex());
                    // 是否加粗
                    headWriteFont.setBold(Boolean.TRUE);
                    headWriteCellStyle.setWriteFont(headWriteFont);

                    // 头部锁定
                    headWriteCellStyle.setLocked(Boolean.TRUE);

                    WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
                    // 内容部分不锁定
                    contentWriteCellStyle.setLocked(Boolean.FALSE);

                    instance = new HorizontalCellStyleStrategyExt(headWriteCellStyle, contentWriteCellStyle);
                }
            }
        }
        // Every call after the first returns the same object, so its styles must not be changed by
        // callers.
        return instance;
    }
}
