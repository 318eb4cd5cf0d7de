package cn.peltetia.excel.write;

import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.util.StringUtils;
import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.handler.context.SheetWriteHandlerContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * ClassName: ErrorMsgWriteHandler
 * Description: 错误信息写入单元格回调
 **/
public class ErrorMsgWriteHandler implements SheetWriteHandler {
	private final SheetData sheetData;
	/**
	 * 错误信息 key为row接口例如rowIndex 映射ExcelRowObj中的rowIndex
	 */
	private final Map<Integer, String> errorMsgMap;

	/**
	 * 构造函数
	 * @param sheetData 当前sheetData
	 * @param errorMsgList 错误信息
	 */
	public ErrorMsgWriteHandler(SheetData sheetData, List<String> errorMsgList) {
		// In this form the list position becomes the key, and blank entries are dropped. For
		// example, ["", "x"] becomes {1: "x"}.
		this.sheetData = sheetData;
		// LinkedHashMap的值为 不为空的errorMsg
		this.errorMsgMap = IntStream.range(0, errorMsgList.size())
				.filter(i -> StringUtils.isNotBlank(errorMsgList.get(i)))
				.boxed()
				.collect(Collectors.toMap(i -> i, errorMsgList::get, (a, b) -> b, LinkedHashMap::new));
	}

	/**
	 * 构造函数
	 * @param sheetData sheetData 当前sheetData
	 * @param errorMsgMap 错误信息 key为row接口例如rowIndex 映射ExcelRowObj中的rowIndex
	 */
	public ErrorMsgWriteHandler(SheetData sheetData, Map<Integer, String> errorMsgMap) {
		this.sheetData = sheetData;
		// The map is kept as given, so entries added before the sheet is created are still
		// written.
		this.errorMsgMap = errorMsgMap;
	}

	@Override
	public void afterSheetCreate(SheetWriteHandlerContext context) {
		// The key is the sheet's row index, headers included. The message goes in the column right
		// after the last header: with 5 headers, column index 5 (F).
		Sheet sheet = context.getWriteSheetHolder().getCachedSheet();
		errorMsgMap.forEach((rowIndex, errorMsg) -> {
			if (StringUtils.isNotBlank(errorMsg)) {
				Row row = sheet.getRow(rowIndex);
				Cell cell = row.createCell(sheetData.getHeaders().size());
				cell.setCellValue(errorMsg);
			}
		});
	}
}
