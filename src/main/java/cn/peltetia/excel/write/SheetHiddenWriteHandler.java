/*
 * Hides the column at each header's sortId when that header is flagged hidden, once the sheet is
 * created; a null sheetData or a sheet with no hidden header is left alone.
 */
package cn.peltetia.excel.write;

import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.handler.context.SheetWriteHandlerContext;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * ClassName: SheetHiddenWriteHandler
 * Description: 隐藏标记为隐藏的字段所在的列。
 **/
public class SheetHiddenWriteHandler implements SheetWriteHandler {
	private final SheetData sheetData;

	public SheetHiddenWriteHandler(SheetData sheetData) {
		this.sheetData = sheetData;
	}

	@Override
	public void afterSheetCreate(SheetWriteHandlerContext context) {
		SheetWriteHandler.super.afterSheetCreate(context);
		// A null hidden flag counts as not hidden, because only Boolean.TRUE matches.
		if (sheetData == null || sheetData.getHeaders().stream().filter(item -> Boolean.TRUE.equals(item.getHidden())).findFirst().orElse(null) == null) {
			return;
		}
		Sheet sheet = context.getWriteSheetHolder().getSheet();
		sheetData.getHeaders().stream().filter(item -> Boolean.TRUE.equals(item.getHidden())).map(HeaderObj::getSortId).forEach(index -> {
			sheet.setColumnHidden(index, true);
		});
	}
}
