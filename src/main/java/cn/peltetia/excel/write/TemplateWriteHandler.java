/*
 * Sets up the sheet once, when the first row has been written: hides row 0 when any header has an
 * object field, freezes the header rows if asked, and protects the sheet when a password is set.
 * The hiddenRow flag limits this to one run per handler instance, so one instance serves one
 * sheet.
 */
package cn.peltetia.excel.write;

import cn.peltetia.excel.data.SheetData;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

/**
 * ClassName: TemplateWriteHandler
 * Description: 填充模板时隐藏第一行，并按配置冻结标题、保护sheet
 **/
public class TemplateWriteHandler implements RowWriteHandler {
	private final SheetData sheetData;
	private boolean hiddenRow = false;

	public TemplateWriteHandler(SheetData sheetData) {
		this.sheetData = sheetData;
	}

	@Override
	public void afterRowDispose(RowWriteHandlerContext context) {
		RowWriteHandler.super.afterRowDispose(context);
		if (hiddenRow) {
			return;
		}
		Workbook workbook = context.getWriteWorkbookHolder().getWorkbook();
		// The sheet is found by the configured sheet name, not taken from the row context.
		Sheet sheet = workbook.getSheet(sheetData.getSheetName());
		if (sheetData.getHeaders().stream().anyMatch(item -> item.getObjectField() != null)) {
			sheet.getRow(0).setZeroHeight(true);
		}
		// Set before the other steps, so later rows skip all of the setup.
		hiddenRow = true;
		if (sheetData.getNeedFreezeTitle()) {
			// No columns are frozen; with header row count 2, the top two rows stay in view while
			// scrolling.
			sheet.createFreezePane(0, sheetData.getHeaderRowCount());
		}
		// A null or empty password leaves the sheet unprotected.
		if (sheetData.getProtectSheetPassword()!=null && !sheetData.getProtectSheetPassword().isEmpty()) {
			sheet.protectSheet(sheetData.getProtectSheetPassword());
			if (sheet instanceof XSSFSheet) {
				// In the sheet protection element, true blocks an action: formatting rows and
				// inserting or deleting columns stay blocked, while selecting cells, formatting
				// cells and columns, inserting and deleting rows, sorting and filtering are
				// allowed.
				CTSheetProtection sheetProtection = ((XSSFSheet) sheet).getCTWorksheet().getSheetProtection();
				sheetProtection.setSelectLockedCells(false);
				sheetProtection.setSelectUnlockedCells(false);
				sheetProtection.setFormatCells(false);
				sheetProtection.setFormatColumns(false);
				sheetProtection.setFormatRows(true);
				sheetProtection.setInsertColumns(true);
				sheetProtection.setInsertRows(false);
				sheetProtection.setDeleteColumns(true);
				sheetProtection.setDeleteRows(false);
				sheetProtection.setSort(false);
				sheetProtection.setAutoFilter(false);
				sheetProtection.setPivotTables(false);
				sheetProtection.setObjects(false);
				sheetProtection.setScenarios(false);
				sheetProtection.setInsertHyperlinks(false);
			}
		}
	}

	@Override
	public int order() {
		// Smallest order, so EasyExcel runs this before the other row handlers.
		return Integer.MIN_VALUE;
	}
}
