/*
 * Builds a new POI XSSFFont from an EasyExcel WriteFont. It copies only the attributes the
 * WriteFont actually sets, so any attribute left null keeps the default of a fresh XSSFFont. A
 * null writeFont throws NullPointerException at the first getter call.
 */
package cn.peltetia.excel.converter;

import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.Optional;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * EasyExcel 字体与 POI 字体的转换
 */
public class FontConverter {

    /**
     * 将 EasyExcel 的 WriteFont 转换为 POI 字体，未设置的属性保持默认
     *
     * @param writeFont EasyExcel 字体
     * @return POI 字体
     */
    public static Font convertToPoiFont(WriteFont writeFont) {
        XSSFFont font = new XSSFFont();
        // Optional.ofNullable skips null getters. For example, a WriteFont with only bold set
        // gives a font with the default name and size and bold turned on.
        Optional.ofNullable(writeFont.getFontName()).ifPresent(font::setFontName);
        Optional.ofNullable(writeFont.getFontHeightInPoints()).ifPresent(font::setFontHeightInPoints);
        Optional.ofNullable(writeFont.getItalic()).ifPresent(font::setItalic);
        Optional.ofNullable(writeFont.getStrikeout()).ifPresent(font::setStrikeout);
        Optional.ofNullable(writeFont.getColor()).ifPresent(font::setColor);
        Optional.ofNullable(writeFont.getTypeOffset()).ifPresent(font::setTypeOffset);
        Optional.ofNullable(writeFont.getUnderline()).ifPresent(font::setUnderline);
        Optional.ofNullable(writeFont.getCharset()).ifPresent(font::setCharSet);
        Optional.ofNullable(writeFont.getBold()).ifPresent(font::setBold);
        return font;
    }
}
