/*
 * After the sheet is created, adds a drop-down list validation to the column of each header that
 * has selector data, taking the list source from that selector and the dictionary sheet name. The
 * validated rows run from the header row count to the prefill row count. getSelectMapData is a
 * separate static helper that turns per-column option lists into rows.
 */
package cn.peltetia.excel.write;

import cn.peltetia.excel.data.HeaderObj;
import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.handler.context.SheetWriteHandlerContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * ClassName: SelectorWriteHandler
 * Description: 下拉选择框处理类
 **/
public class SelectorWriteHandler implements SheetWriteHandler {
	private final SheetData sheetData;

	public SelectorWriteHandler(SheetData sheetData) {
		this.sheetData = sheetData;

	}
	@Override
	public void afterSheetCreate(SheetWriteHandlerContext context) {
		SheetWriteHandler.super.afterSheetCreate(context);
		// Returns early when no header has selector data, so the sheet is not touched.
		boolean haveSelector = sheetData.getHeaders().stream().anyMatch(item -> item.getSelectorData() != null);
		if (!haveSelector) {return;}
		Sheet sheet = context.getWriteSheetHolder().getSheet();
		sheetData.getHeaders().stream().filter(item -> item.getSelectorData() != null)
				.forEach(item -> addValidation(item, sheet));
	}

	private void addValidation(HeaderObj header, Sheet sheet) {
		if (header.getSelectorData() == null) {return;}
		String refers = header.getSelectorData().getValidationConstraint(sheetData.getDictSheetName());
		// A selector that gives no constraint leaves its column without a list.
		if (refers == null) {return;}
		DataValidationHelper helper = sheet.getDataValidationHelper();
		// Rows and columns are zero-based and inclusive: header row count 1 and prefill count 1000
		// cover sheet rows 2 to 1001, in the column given by sortId.
		CellRangeAddressList rangeAddressList = new CellRangeAddressList(sheetData.getHeaderRowCount(), sheetData.getPrefillRowCount(), header.getSortId(), header.getSortId());
		DataValidationConstraint constraint = helper.createFormulaListConstraint(refers);
		DataValidation validation = helper.createValidation(constraint, rangeAddressList);
		// POI reads this flag with opposite meaning in the two formats, so false for the old
		// binary format and true for the XML format both show the in-cell arrow.
		if (validation instanceof HSSFDataValidation) {
			validation.setSuppressDropDownArrow(false);
		} else {
			validation.setSuppressDropDownArrow(true);
			validation.setShowErrorBox(true);
		}
		// STOP makes the error box reject any value not in the list.
		validation.setErrorStyle(DataValidation.ErrorStyle.STOP);
		validation.createErrorBox("提示", "此值与单元格定义格式不一致！");
		sheet.addValidationData(validation);
	}

	public static List<List<String>> getSelectMapData(Map<Integer, List<String>> selectMap) {
		// Lays column lists out as rows padded with null: {0:[a,b], 2:[x]} gives
		// [[a,null,x],[b,null,null]], and an empty map gives an empty list.
		int maxKey = selectMap.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
		int maxSize = selectMap.values().stream().mapToInt(List::size).max().orElse(0);
		return IntStream.range(0, maxSize)
				.mapToObj(i -> IntStream.range(0, maxKey + 1)
						.mapToObj(j -> selectMap.getOrDefault(j, Collections.emptyList()).size() > i ? selectMap.get(j).get(i) : null)
						.collect(Collectors.toList()))
				.collect(Collectors.toList());
	}
	@Override
	public int order() {
		// EasyExcel runs handlers with smaller order first, so this one runs after the others on
		// the same sheet.
		return Integer.MAX_VALUE;
	}
}
