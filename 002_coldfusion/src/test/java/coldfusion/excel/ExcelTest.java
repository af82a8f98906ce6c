/*
 * Builds workbooks in memory through Excel methods that act on an ExcelInfo and its active sheet.
 * Two tests write the workbook to a JUnit temp directory and read it back through a new Excel
 * built from the file stream.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelTest
{
	@TempDir
	Path dir;

	// SpreadsheetNew, AddRow, SetCellFormula, CreateSheet, SetActiveSheet, Write, then Read.
	@Test
	void workbookWrittenAndReadBack() throws Exception
	{
		for (String type : new String[] { "HSSF", "XSSF" })
		{
			ExcelInfo info = new Excel(type).getExcelInfo();
			Excel.addRow(info, "name,2,3", -1, 0, true, null);
			Excel.addRow(info, "x,4,5", -1, 0, true, "STRING:2");
			// Rows 1 and 2 hold name,2,3 and x,4,5, so the formula in row 3 column 2 gives 2*3+5 =
			// 11, the value checked after reading back.
			new Excel().setCellFormula(info, "B1*C1+C2", 3, 2);
			Excel.createSheet(info, "Totals");
			// Totals is appended at index 1, and the next cell lands on it because it is now the
			// active sheet.
			Excel.setActiveSheet(info, "Totals");
			Excel.setCellValue(info, "done", 1, 1, null);
			String file = dir.resolve("book" + type).toString();
			Excel.writeExcel(file, info, null, false, Boolean.TRUE);

			Excel read = new Excel(new FileInputStream(file));
			assertEquals(1, read.getSheetIndex("Totals"));
			ExcelInfo back = read.getExcelInfo(0);
			assertEquals("B1*C1+C2", new Excel().getCellFormula(back, 3, 2));
			assertEquals("11", Excel.getCellValue(back, 3, 2));
			// Rows 1-2 and columns 1-3 cover exactly what was written.
			ArrayList<String[]> rows = read.readXLS(0, "1-2", "1-3", -1);
			assertArrayEquals(new String[] { "name", "2", "3" }, rows.get(0));
			assertArrayEquals(new String[] { "x", "4", "5" }, rows.get(1));
			assertEquals("done", Excel.getCellValue(read.getExcelInfo(1), 1, 1));
			// Only sheets 0 and 1 exist.
			assertThrows(IndexOutOfBoundsException.class, () -> read.getExcelInfo(2));
		}
	}

	// An xls workbook holds about 4000 styles: dates and formatted rows reuse theirs.
	@Test
	void manyDatesAndFormattedRowsFitTheStyleLimit()
	{
		ExcelInfo info = new Excel("HSSF").getExcelInfo();
		// 4100 dates go past the limit if each cell got its own style.
		for (int r = 1; r <= 4100; r++)
			Excel.setCellValue(info, "2020-01-02", r, 1, "date");
		Excel.formatRows(info, Map.of("bold", "true"), "1-4100");
		assertEquals("1/2/20", Excel.getCellValue(info, 4100, 1));
	}

	// cfspreadsheet action="write" from CSV, then action="update" adds a sheet, then read back as CSV.
	@Test
	void csvWrittenUpdatedAndReadAsCsv() throws Exception
	{
		String file = dir.resolve("data.xlsx").toString();
		Excel.writeCSVToExcel(file, "id,name\n1,\"a,b\"\n", "People", null, false, "false");
		Excel.writeCSVToExcel(file, "k\n9\n", "More", null, true, "false");

		Excel excel = new Excel(new FileInputStream(new File(file)));
		assertEquals(0, excel.getSheetIndex("People"));
		// The quoted "a,b" stays one cell and is quoted again on output; -1 keeps every row,
		// header included.
		assertEquals("id,name\n1,\"a,b\"\n", excel.populateCSV(excel.readXLS(0, -1)));
		// With 0 the "k" row is left out, so only "9" comes back.
		assertEquals("9\n", excel.populateCSV(excel.readXLS(excel.getSheetIndex("More"), 0)));
	}

	// spreadsheetGetColumnCount with "all": the widest row of every sheet.
	@Test
	void columnCountOfAllSheets()
	{
		ExcelInfo info = new Excel("HSSF").getExcelInfo();
		Excel.addRow(info, "a,b", -1, 0, true, null);
		Excel.createSheet(info, "Two");
		Excel.setActiveSheet(info, "Two");
		Excel.addRow(info, "a,b,c,d", -1, 0, true, null);
		assertEquals(2, info.getColumnCount("1"));
		// The result is the widest row over both sheets, 4, not the sum 2+4.
		assertEquals(4, info.getColumnCount("all"));
	}
}
