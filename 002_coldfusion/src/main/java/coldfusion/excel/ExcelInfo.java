/*
 * Holds the state tied to one spreadsheet: the workbook, the sheet being worked on, its row count
 * and drawing, summary properties, columns to skip when auto-sizing, and a cache of cell styles.
 * getColumnCount resolves a sheet reference into the stored zero-based sheet number and finds the
 * widest row. getMetadata reports that sheet number one-based, along with the sheet name, row
 * count and summary properties, for dumping.
 */
package coldfusion.excel;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelInfo implements CFDumpable
{
	Workbook workbook = null;
	private int rowcount;
	private String sheetname;
	private int sheetnumber;
	private Drawing drawing;
	private CaseInsensitiveMap SummaryInfo;
	private ArrayList ignoreColumnsForAutoResize = new ArrayList();
	HashMap map;
	private boolean sheetNoProvided = false;
	// The styles Excel.formatCellRange made, by the cell's former style index and the format.
	final HashMap<String, CellStyle> formatStyles = new HashMap<String, CellStyle>();

	ExcelInfo(Workbook book)
	{
		this.workbook = book;
		// The summary starts with only an AUTHOR entry.
		SummaryInfo = new CaseInsensitiveMap();
		SummaryInfo.put("AUTHOR", "Adobe ColdFusion");
	}

	public boolean isSheetNoProvided() {
		return sheetNoProvided;
	}

	public void setSheetNoProvided(boolean sheetNoProvided) {
		this.sheetNoProvided = sheetNoProvided;
	}

	public CaseInsensitiveMap getSummaryInfo() {
		return SummaryInfo;
	}

	public void setSummaryInfo(Struct info)
	{
		// Replaces every entry, so AUTHOR is lost unless info holds it.
		SummaryInfo.clear();
		SummaryInfo.putAll(info);
	}

	public void setSummaryInfo(CaseInsensitiveMap summaryinfo)
	{
		// Keeps the given map itself, so later changes to that map show up in getMetadata.
		SummaryInfo = summaryinfo;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public void setWorkbook(Workbook book)
	{
		this.workbook = book;
		// The cached styles were made in the previous workbook, so they are dropped.
		formatStyles.clear();
	}

	public void setExcelRowCount(int count)
	{
		this.rowcount = count;
	}

	public String getExcelSheetName() {
		return sheetname;
	}

	public void setExcelSheetName(String sheetname) {
		this.sheetname = sheetname;
	}

	public void setExcelSheetNumber(int number)
	{
		this.sheetnumber = number;
	}

	public void setDrawing(Drawing drawing)
	{
		this.drawing = drawing;
	}

	public Drawing getDrawing()
	{
		return drawing;
	}

	public int getExcelSheetNumber()
	{
		return sheetnumber;
	}

	public Object getMetadata()
	{
		Struct excelInfo = new Struct();
		excelInfo.put("SHEETNAME", sheetname);
		// The stored number is zero-based; adding one reports, for example, 1 for the first sheet.
		excelInfo.put("SHEETNUMBER", Integer.valueOf(sheetnumber + 1));
		excelInfo.put("ROWCOUNT",Integer.valueOf(rowcount));
		excelInfo.put("SUMMARYINFO",SummaryInfo);
		return excelInfo;
	}

	public String getLabel()
	{
		return "SpreadSheetInfo";
	}

	public ArrayList getIgnoreColumnsForAutoResize()
	{
		return ignoreColumnsForAutoResize;
	}

	public void addIgnoreColumnsForAutoResize(int colnum)
	{
		this.ignoreColumnsForAutoResize.add(Integer.valueOf(colnum));
	}


	public int getColumnCount(Object sheet)
	{
		// A number is taken as one-based, so sheet 2 becomes index 1; this call also overwrites
		// the stored sheet number that getMetadata reports.
		if(CFPage.IsNumeric(sheet))
		{
			sheetnumber=  coldfusion.runtime.Cast._int(sheet);
			sheetnumber--;
		}
		else
			sheetnumber = getWorkbook().getSheetIndex((String)sheet);

		// -1 means no sheet matched; only the name all is let through.
		if(sheetnumber == -1 && !(sheet.equals("all")))
		{
			throw new Excel.ExcelInvalidSheetNameException((String)sheet);

		}

		int result = -1;
		// "all" gives the widest row of every sheet.
		if(sheetnumber == -1)
		{
			for(Sheet each : getWorkbook())
				result = Math.max(result, Excel.getColumnCount(each));
			return result;
		}
		Sheet sheetobj = getWorkbook().getSheetAt(sheetnumber);
		int lastRowNum = sheetobj.getLastRowNum();
		Row row;
		for(int i = 0;i<=lastRowNum;i++)
		{
			row = sheetobj.getRow(i);
			// rows that were never created are null
			if(row == null)
				continue;
			// getLastCellNum is the last cell index plus one, so a row using columns A to C gives
			// 3; a sheet with no rows returns -1.
			result = Math.max(result,row.getLastCellNum());
		}
		return result;
	}
}
