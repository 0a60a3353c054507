package net.obvaza.DocBuilder;

import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CopyRow {

	/**
	 * Inserts a copy of sourceRow (cells, styles, values, formulas, height and merged regions)
	 * at destinationRow, moving the rows from destinationRow on down by one first.
	 */
	static void copyRow(XSSFWorkbook workbook, XSSFSheet sheet, int sourceRow, int destinationRow) {
		if(destinationRow <= sheet.getLastRowNum())
			sheet.shiftRows(destinationRow, sheet.getLastRowNum(), 1);
		sheet.createRow(destinationRow).copyRowFrom(sheet.getRow(sourceRow), new CellCopyPolicy());
	}

}
