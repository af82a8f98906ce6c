/*
 * Wraps an Apache POI workbook and works on it in two ways. Instance methods read the workbook
 * held in the field, returning sheet rows as text or as CSV. Static methods act on an ExcelInfo,
 * which carries the workbook, the current sheet's name and number, a cached drawing, the document
 * properties, a style cache and the row count. Each static call finds the current sheet again
 * through sheet(info), creates rows and cells on demand, and refreshes the info's row count after
 * writes. The write paths run finish, which autosizes columns and protects sheets, before saving
 * the file.
 */
package coldfusion.excel;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The spreadsheet engine behind the Spreadsheet* functions and cfspreadsheet: creates, reads and
 * writes workbooks (xls through HSSF, xlsx through XSSF) and works on the current sheet of an
 * ExcelInfo. Row and column numbers given by callers are 1-based unless said otherwise.
 */
public class Excel
{
	// Cell types of the datatype lists ("STRING:1-3;NUMERIC:4").
	public static final int STRING = 0;
	public static final int NUMERIC = 1;
	public static final int DATE = 2;
	public static final int TIME = 3;
	public static final int BOOLEAN = 4;

	/**
	 * Decides the automatic numeric type: "12", "-3.5", ".5", "+2." and "1e3" match, while
	 * "1,000", "1.2.3" and "" don't and are stored as text.
	 */
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/**
	 * Null after the no-argument constructor; only the instance reading methods use it.
	 */
	private Workbook workbook;

	public Excel()
	{
	}

	public Excel(String type)
	{
		this("Sheet1", type);
	}

	public Excel(String sheetname, String type)
	{
		// Any type other than "XSSF" in any case, null included, gives an xls workbook.
		workbook = "XSSF".equalsIgnoreCase(type) ? new XSSFWorkbook() : new HSSFWorkbook();
		workbook.createSheet(sheetname);
	}

	/** Reads an xls or xlsx workbook and closes the stream. */
	public Excel(InputStream in) throws IOException
	{
		try
		{
			// The format is detected from the stream's content, not from a file name.
			workbook = WorkbookFactory.create(in);
		}
		finally
		{
			in.close();
		}
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public int getSheetIndex(String name)
	{
		return workbook.getSheetIndex(name);
	}

	public ExcelInfo getExcelInfo()
	{
		return getExcelInfo(0);
	}

	/** An info on the zero-based sheet; IndexOutOfBoundsException when the book has no such sheet. */
	public ExcelInfo getExcelInfo(int sheet)
	{
		// A zero-based index, unlike the 1-based number that setActiveSheet takes.
		if (sheet < 0 || sheet >= workbook.getNumberOfSheets())
			throw new IndexOutOfBoundsException(String.valueOf(sheet));
		ExcelInfo info = new ExcelInfo(workbook);
		select(info, sheet);
		return info;
	}

	private static void select(ExcelInfo info, int sheet)
	{
		info.setExcelSheetNumber(sheet);
		info.setExcelSheetName(info.getWorkbook().getSheetName(sheet));
		// A drawing belongs to one sheet, so the cache is cleared and setCellComment fetches the
		// new sheet's drawing.
		info.setDrawing(null);
		updateRowCount(info);
	}

	private static void updateRowCount(ExcelInfo info)
	{
		Sheet sheet = sheet(info);
		// The row count is one past the last row index, so a sheet whose only row has index 4
		// counts 5. The physical-row check keeps an empty sheet at 0, because its last row number
		// can't be told apart from that of a sheet holding only row 0.
		info.setExcelRowCount(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
	}

	private static Sheet sheet(ExcelInfo info)
	{
		Workbook book = info.getWorkbook();
		Sheet sheet = book.getSheet(info.getExcelSheetName());
		// Looked up by name first, so the info keeps its sheet when sheets before it are removed;
		// the stored number, floored at 0, is used when the name no longer matches.
		return sheet != null ? sheet : book.getSheetAt(Math.max(0, info.getExcelSheetNumber()));
	}

	private static Row row(Sheet sheet, int index)
	{
		Row row = sheet.getRow(index);
		// Creates the row when it is missing, so writers never get null; reads use existingCell
		// instead, which leaves the sheet unchanged.
		return row != null ? row : sheet.createRow(index);
	}

	private static Cell cell(Sheet sheet, int rowIndex, int colIndex)
	{
		Row row = row(sheet, rowIndex);
		Cell cell = row.getCell(colIndex);
		return cell != null ? cell : row.createCell(colIndex);
	}

	private static Cell existingCell(Sheet sheet, int rowIndex, int colIndex)
	{
		Row row = sheet.getRow(rowIndex);
		return row == null ? null : row.getCell(colIndex);
	}

	// ---------------------------------------------------------------- sheets

	public static void createSheet(ExcelInfo info)
	{
		Workbook book = info.getWorkbook();
		// Starts one past the sheet count and climbs until the name is free: with Sheet1 and
		// Sheet3 present, n starts at 3, which is taken, so Sheet4 is created.
		int n = book.getNumberOfSheets() + 1;
		while (book.getSheet("Sheet" + n) != null)
			n++;
		book.createSheet("Sheet" + n);
	}

	public static void createSheet(ExcelInfo info, String sheetname)
	{
		Workbook book = info.getWorkbook();
		if (book.getSheet(sheetname) != null)
			throw new ExcelSheetExistsException(sheetname);
		book.createSheet(sheetname);
	}

	public static void removeSheet(ExcelInfo info, String sheetname)
	{
		Workbook book = info.getWorkbook();
		int index = book.getSheetIndex(sheetname);
		if (index == -1)
			throw new ExcelInvalidSheetNameException(sheetname);
		book.removeSheetAt(index);
		// The first remaining sheet is selected only when the current sheet was the one removed;
		// if no sheets remain, the info keeps the removed name.
		if (book.getNumberOfSheets() > 0 && sheetname.equalsIgnoreCase(info.getExcelSheetName()))
			select(info, 0);
	}

	public static void setActiveSheet(ExcelInfo info, String sheetname)
	{
		int index = info.getWorkbook().getSheetIndex(sheetname);
		if (index == -1)
			throw new ExcelInvalidSheetNameException(sheetname);
		// Moves both the workbook's active tab and the info's current sheet.
		info.getWorkbook().setActiveSheet(index);
		select(info, index);
	}

	/** The sheet number is 1-based. */
	public static void setActiveSheet(ExcelInfo info, int sheetnumber)
	{
		// 1-based, so a three-sheet book accepts 1 to 3.
		if (sheetnumber < 1 || sheetnumber > info.getWorkbook().getNumberOfSheets())
			throw new ExcelInvalidSheetException(sheetnumber);
		info.getWorkbook().setActiveSheet(sheetnumber - 1);
		select(info, sheetnumber - 1);
	}

	/** Sets the document properties (author, title, subject…) of the workbook and the info. */
	public static void addInfo(ExcelInfo info, Map properties)
	{
		// Every entry goes into the info's properties, which info() later reports. Only the known
		// keys below, matched in any case, reach the file; any other key stays only in the info.
		info.getSummaryInfo().putAll(properties);
		Workbook book = info.getWorkbook();
		if (book instanceof HSSFWorkbook)
		{
			HSSFWorkbook hssf = (HSSFWorkbook) book;
			// Makes sure both property sets exist before they are read.
			hssf.createInformationProperties();
			SummaryInformation si = hssf.getSummaryInformation();
			DocumentSummaryInformation dsi = hssf.getDocumentSummaryInformation();
			for (Object o : properties.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				String key = String.valueOf(e.getKey()).toLowerCase();
				String value = String.valueOf(e.getValue());
				switch (key)
				{
					case "author": si.setAuthor(value); break;
					case "comments": si.setComments(value); break;
					case "keywords": si.setKeywords(value); break;
					case "lastauthor": si.setLastAuthor(value); break;
					case "subject": si.setSubject(value); break;
					case "title": si.setTitle(value); break;
					case "category": dsi.setCategory(value); break;
					case "manager": dsi.setManager(value); break;
					case "company": dsi.setCompany(value); break;
					default: break;
				}
			}
		}
		else if (book instanceof XSSFWorkbook)
		{
			// xlsx stores author, comments and subject in the core properties under other names,
			// and manager and company in the extended properties.
			POIXMLProperties props = ((XSSFWorkbook) book).getProperties();
			POIXMLProperties.CoreProperties core = props.getCoreProperties();
			for (Object o : properties.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				String key = String.valueOf(e.getKey()).toLowerCase();
				String value = String.valueOf(e.getValue());
				switch (key)
				{
					case "author": core.setCreator(value); break;
					case "comments": core.setDescription(value); break;
					case "keywords": core.setKeywords(value); break;
					case "lastauthor": core.getUnderlyingProperties().setLastModifiedByProperty(value); break;
					case "subject": core.setSubjectProperty(value); break;
					case "title": core.setTitle(value); break;
					case "category": core.setCategory(value); break;
					case "manager": props.getExtendedProperties().getUnderlyingProperties().setManager(value); break;
					case "company": props.getExtendedProperties().getUnderlyingProperties().setCompany(value); break;
					default: break;
				}
			}
		}
	}

	// ---------------------------------------------------------------- page setup

	/** An autofilter over a range such as "A1:D10", or over the used range when none is given. */
	public static void applyAutofilter(String autofilter, Sheet sheet)
	{
		if (autofilter == null || autofilter.trim().length() == 0)
		{
			// The default covers the used range: with 10 rows and a widest row ending in column D
			// it is A1:D10, and an empty sheet gets A1:A1.
			int cols = Math.max(1, getColumnCount(sheet));
			sheet.setAutoFilter(new CellRangeAddress(0, Math.max(0, sheet.getLastRowNum()), 0, cols - 1));
		}
		else
			sheet.setAutoFilter(CellRangeAddress.valueOf(autofilter.trim()));
	}

	public static void applyRowbreaks(String rowbreaks, Sheet sheet)
	{
		// Break numbers are 1-based and each is passed one lower, so "3,6" calls setRowBreak with
		// 2 and 5.
		if (rowbreaks != null)
			for (int r : numbers(rowbreaks))
				sheet.setRowBreak(r - 1);
	}

	public static void applyColumnbreaks(String colbreaks, Sheet sheet)
	{
		if (colbreaks != null)
			for (int c : numbers(colbreaks))
				sheet.setColumnBreak(c - 1);
	}

	public static void setHeader(ExcelInfo info, String left, String center, String right)
	{
		org.apache.poi.ss.usermodel.Header header = sheet(info).getHeader();
		// A null part keeps the existing text of that part.
		if (left != null) header.setLeft(left);
		if (center != null) header.setCenter(center);
		if (right != null) header.setRight(right);
	}

	public static void setFooter(ExcelInfo info, String left, String center, String right)
	{
		org.apache.poi.ss.usermodel.Footer footer = sheet(info).getFooter();
		if (left != null) footer.setLeft(left);
		if (center != null) footer.setCenter(center);
		if (right != null) footer.setRight(right);
	}

	/** Split position in 1/20 of a point; position is upper_left, upper_right, lower_left or lower_right. */
	public static void addSplitPane(ExcelInfo info, int xSplitPos, int ySplitPos, int leftcol, int toprow, String position)
	{
		int pane;
		switch (position == null ? "" : position.toLowerCase())
		{
			case "upper_right": pane = Sheet.PANE_UPPER_RIGHT; break;
			case "lower_left": pane = Sheet.PANE_LOWER_LEFT; break;
			case "lower_right": pane = Sheet.PANE_LOWER_RIGHT; break;
			// A null or unknown position falls back to the upper-left pane.
			default: pane = Sheet.PANE_UPPER_LEFT; break;
		}
		sheet(info).createSplitPane(xSplitPos, ySplitPos, leftcol, toprow, pane);
	}

	public static void addFreezePane(ExcelInfo info, int colSplit, int rowSplit, int leftcol, int toprow)
	{
		sheet(info).createFreezePane(colSplit, rowSplit, leftcol, toprow);
	}

	/** Width in characters. */
	public static void setColumnWidth(ExcelInfo info, int column, int width)
	{
		// POI measures width in 1/256 of a character, so 20 characters become 5120; any width over
		// 255 characters is capped at 255.
		sheet(info).setColumnWidth(column - 1, Math.min(255, width) * 256);
	}

	/** Height in points. */
	public static void setRowHeight(ExcelInfo info, int rowNum, int height)
	{
		row(sheet(info), rowNum - 1).setHeightInPoints(height);
	}

	// ---------------------------------------------------------------- rows and columns

	/** The zero-based index of the current sheet's last row, or -1 when it has no row. */
	public static int isSheetContaingRows(ExcelInfo info)
	{
		Sheet sheet = sheet(info);
		// Callers append at this value plus one, which is 0 on an empty sheet.
		return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
	}

	/** One past the largest cell index of any row of the sheet, -1 when it has no cell. */
	public static int getColumnCount(Sheet sheet)
	{
		// getLastCellNum is one past a row's last cell index and -1 for a row without cells, so
		// rows ending at columns C and E give 5. Only rows that exist are scanned.
		int result = -1;
		for (Row row : sheet)
			result = Math.max(result, row.getLastCellNum());
		return result;
	}

	/**
	 * The cell types of a datatype list such as "STRING:1-3;NUMERIC:4,6" for a row of size values;
	 * null entries keep the automatic type. Null when the list is empty.
	 */
	public static Integer[] getParsedDatatypes(String datatype, int size)
	{
		if (datatype == null || datatype.trim().length() == 0)
			return null;
		// For example, "STRING:1-3;NUMERIC:4" with size 5 gives STRING for columns 1 to 3, NUMERIC
		// for 4 and null for 5. Later parts overwrite earlier ones, and numbers outside 1..size
		// are ignored.
		Integer[] result = new Integer[size];
		for (String part : datatype.split(";"))
		{
			part = part.trim();
			if (part.length() == 0)
				continue;
			int colon = part.indexOf(':');
			Integer type = typeOf(colon < 0 ? part : part.substring(0, colon));
			// A part without a column list, such as "NUMERIC" alone, types every column.
			if (colon < 0)
			{
				java.util.Arrays.fill(result, type);
				continue;
			}
			for (int col : numbers(part.substring(colon + 1)))
				if (col >= 1 && col <= size)
					result[col - 1] = type;
		}
		return result;
	}

	private static Integer typeOf(String name)
	{
		switch (name.trim().toUpperCase())
		{
			case "STRING": return STRING;
			case "NUMERIC": return NUMERIC;
			case "DATE": return DATE;
			case "TIME": return TIME;
			case "BOOLEAN": return BOOLEAN;
			// The exception carries the name exactly as it was passed.
			default: throw new ExcelInvalidDatatypeException(name);
		}
	}

	/** A comma-delimited row of values; row -1 appends after the last row. */
	public static void addRow(ExcelInfo info, String value, int row, int column, boolean insert, String datatype)
	{
		// The -1 limit keeps trailing empty values, so "a,,b," gives four values, the second and
		// the last of them empty.
		String[] values = value.split(",", -1);
		addRow(info, values, row, column, insert, getParsedDatatypes(datatype, values.length));
	}

	public static void addRow(ExcelInfo info, String[] values, int row, int column, boolean insert, Integer[] datatypes)
	{
		Sheet sheet = sheet(info);
		// A row below 1 appends after the last row, which is row 0 of an empty sheet; a column
		// below 1 means the first column.
		int r = row < 1 ? isSheetContaingRows(info) + 1 : row - 1;
		int c = Math.max(1, column) - 1;
		// Only a row inside the existing rows is pushed down; inserting past the end just writes
		// there.
		if (insert && r <= sheet.getLastRowNum() && sheet.getPhysicalNumberOfRows() > 0)
			sheet.shiftRows(r, sheet.getLastRowNum(), 1);
		Row target = row(sheet, r);
		for (int i = 0; i < values.length; i++)
		{
			Cell cell = target.getCell(c + i);
			if (cell == null)
				cell = target.createCell(c + i);
			// When the datatypes are shorter than the values, the remaining values use the
			// automatic type.
			setValue(cell, values[i], datatypes == null || i >= datatypes.length ? null : datatypes[i]);
		}
		updateRowCount(info);
	}

	/** Each value is a comma-delimited row; datatypes[i] is the datatype list of row i. */
	public static void addRows(ExcelInfo info, String[] values, int startrow, int startcolumn, boolean insert, String[] datatypes)
	{
		int row = startrow;
		for (int i = 0; i < values.length; i++)
		{
			String[] cells = values[i] == null ? new String[0] : values[i].split(",", -1);
			String datatype = datatypes == null || i >= datatypes.length ? null : datatypes[i];
			addRow(info, cells, row, startcolumn, insert, getParsedDatatypes(datatype, cells.length));
			// Only an explicit start row is advanced; with a start row below 1, each call already
			// appends after the row just written.
			if (row >= 1)
				row++;
		}
	}

	/** The query's rows, after a row of its column names when insertColumnHeader; datatypes[i] types column i. */
	public static void addRows(ExcelInfo info, QueryTable q, int startrow, int startcolumn, boolean insert, String[] datatypes,
			boolean insertColumnHeader)
	{
		String[] cols = q.getColumnList();
		Integer[] types = null;
		if (datatypes != null)
		{
			types = new Integer[cols.length];
			for (int i = 0; i < datatypes.length; i++)
			{
				if (datatypes[i] == null)
					continue;
				// An entry with a colon is a full list over all query columns and fills every
				// column it names; a plain name types the column at its own index.
				if (datatypes[i].indexOf(':') >= 0)
				{
					Integer[] parsed = getParsedDatatypes(datatypes[i], cols.length);
					for (int j = 0; j < cols.length; j++)
						if (parsed[j] != null)
							types[j] = parsed[j];
				}
				else if (i < cols.length)
					types[i] = typeOf(datatypes[i]);
			}
		}
		int row = startrow;
		if (insertColumnHeader)
		{
			// Column names are forced to text, so a name such as "1" isn't stored as a number.
			Integer[] text = new Integer[cols.length];
			java.util.Arrays.fill(text, STRING);
			addRow(info, cols, row, startcolumn, insert, text);
			if (row >= 1)
				row++;
		}
		for (int r = 1; r <= q.getRecordCount(); r++)
		{
			String[] s = new String[cols.length];
			for (int c = 0; c < cols.length; c++)
			{
				Object v = q.getField(r, c + 1);
				// A null field becomes an empty text cell. A Date is passed as null so that
				// setValue skips it, and it is filled in below.
				s[c] = v == null ? "" : v instanceof Date ? null : v.toString();
			}
			addRow(info, s, row, startcolumn, insert, types);
			// dates keep their value, not their text
			Row target = sheet(info).getRow(row < 1 ? isSheetContaingRows(info) : row - 1);
			for (int c = 0; c < cols.length; c++)
			{
				Object v = q.getField(r, c + 1);
				if (v instanceof Date)
					setDate(target.getCell(Math.max(1, startcolumn) - 1 + c), (Date) v, "m/d/yy h:mm");
			}
			if (row >= 1)
				row++;
		}
	}

	/** A comma-delimited column of values from startrow down in column startcol (insert shifts later columns right). */
	public static void addColumn(ExcelInfo info, String list, int startrow, int startcol, boolean insert, String datatype)
	{
		Sheet sheet = sheet(info);
		String[] values = list.split(",", -1);
		// Unlike the row methods, datatype here is a single type name for the whole column.
		Integer type = datatype == null || datatype.trim().length() == 0 ? null : typeOf(datatype);
		// A start column below 1 means the column after the widest row, which is 0 on an empty
		// sheet.
		int c = startcol < 1 ? Math.max(0, getColumnCount(sheet)) : startcol - 1;
		int r = Math.max(1, startrow) - 1;
		// For example, with columns A to C used, startcol 2 with insert shifts zero-based columns
		// 1..2 to 2..3 before column B is written.
		if (insert)
			shiftColumns(sheet, c, Math.max(c, getColumnCount(sheet) - 1), 1);
		for (int i = 0; i < values.length; i++)
			setValue(cell(sheet, r + i, c), values[i], type);
		updateRowCount(info);
	}

	/** A column after the last used one, from the first row. */
	public static void addColumn(ExcelInfo info, String list, String datatype)
	{
		addColumn(info, list, 1, 0, false, datatype);
	}

	/** Shifts the rows from "from" to the last row by unit rows (negative moves up). */
	public static void shiftRows(ExcelInfo info, int from, int unit)
	{
		Sheet sheet = sheet(info);
		// The end is the 1-based last row and never comes before the start, so on a 10-row sheet a
		// shift from row 4 moves rows 4 to 10.
		shiftRows(info, from, Math.max(from, sheet.getLastRowNum() + 1), unit);
	}

	public static void shiftRows(ExcelInfo info, int from, int to, int unit)
	{
		sheet(info).shiftRows(from - 1, to - 1, unit);
		updateRowCount(info);
	}

	public static void shiftColumns(ExcelInfo info, int from, int unit)
	{
		Sheet sheet = sheet(info);
		// getColumnCount equals the 1-based number of the last used column, so the range reaches
		// the last column.
		shiftColumns(info, from, Math.max(from, getColumnCount(sheet)), unit);
	}

	public static void shiftColumns(ExcelInfo info, int from, int to, int unit)
	{
		shiftColumns(sheet(info), from - 1, to - 1, unit);
	}

	// Moves the zero-based columns from..to by unit, cell by cell (values, formulas and styles).
	private static void shiftColumns(Sheet sheet, int from, int to, int unit)
	{
		if (unit == 0 || from > to)
			return;
		for (Row row : sheet)
		{
			// A shift to the right walks from the right edge, so no cell is overwritten before it
			// has moved: shifting 1..2 by one moves 2 to 3, then 1 to 2. A shift to the left walks
			// the other way, and cells that would land before the first column stay where they
			// are.
			if (unit > 0)
				for (int c = to; c >= from; c--)
					moveCell(row, c, c + unit);
			else
				for (int c = from; c <= to; c++)
					if (c + unit >= 0)
						moveCell(row, c, c + unit);
		}
	}

	private static void moveCell(Row row, int from, int to)
	{
		Cell src = row.getCell(from);
		Cell old = row.getCell(to);
		// The target is cleared first, so an empty source leaves an empty target.
		if (old != null)
			row.removeCell(old);
		if (src == null)
			return;
		Cell dst = row.createCell(to);
		copyCell(src, dst);
		row.removeCell(src);
	}

	private static void copyCell(Cell src, Cell dst)
	{
		// Styles belong to one workbook, so a style is carried over only within the same workbook.
		if (src.getSheet().getWorkbook() == dst.getSheet().getWorkbook())
			dst.setCellStyle(src.getCellStyle());
		// Blank and error cells copy no value; a formula is copied as written, with its references
		// unchanged.
		switch (src.getCellType())
		{
			case NUMERIC:
				dst.setCellValue(src.getNumericCellValue());
				break;
			case STRING:
				dst.setCellValue(src.getStringCellValue());
				break;
			case BOOLEAN:
				dst.setCellValue(src.getBooleanCellValue());
				break;
			case FORMULA:
				dst.setCellFormula(src.getCellFormula());
				break;
			default:
				break;
		}
	}

	/** Empties the row without moving the rows below it. */
	public void deleteRow(ExcelInfo info, int rowNum)
	{
		Sheet sheet = sheet(info);
		Row row = sheet.getRow(rowNum - 1);
		if (row != null)
			sheet.removeRow(row);
		updateRowCount(info);
	}

	/** A list of rows and row ranges such as "1,3-5". */
	public void deleteRows(ExcelInfo info, String range)
	{
		for (int r : numbers(range))
			deleteRow(info, r);
	}

	/** Empties the column without moving the columns after it. */
	public void deleteColumn(ExcelInfo info, int column)
	{
		for (Row row : sheet(info))
		{
			Cell cell = row.getCell(column - 1);
			if (cell != null)
				row.removeCell(cell);
		}
	}

	public void deleteColumns(ExcelInfo info, String range)
	{
		for (int c : numbers(range))
			deleteColumn(info, c);
	}

	public void mergeCells(ExcelInfo info, int startRow, int endRow, int startCol, int endCol)
	{
		// All four bounds are 1-based and inclusive.
		sheet(info).addMergedRegion(new CellRangeAddress(startRow - 1, endRow - 1, startCol - 1, endCol - 1));
	}

	// ---------------------------------------------------------------- cells

	/** The cell's displayed text (a formula gives its result), "" for a cell that isn't there. */
	public static String getCellValue(ExcelInfo info, int rowNum, int colNum)
	{
		Cell cell = existingCell(sheet(info), rowNum - 1, colNum - 1);
		if (cell == null)
			return "";
		// The evaluator computes formula results, and the cell's data format shapes the text; for
		// example, 0.5 with the format "0%" reads "50%".
		return new DataFormatter().formatCellValue(cell, info.getWorkbook().getCreationHelper().createFormulaEvaluator());
	}

	/** formatType is a datatype name (string, numeric, date, time, boolean) or null for the automatic type. */
	public static void setCellValue(ExcelInfo info, String value, int row, int column, String formatType)
	{
		Integer type = formatType == null || formatType.trim().length() == 0 ? null : typeOf(formatType);
		setValue(cell(sheet(info), row - 1, column - 1), value, type);
		updateRowCount(info);
	}

	private static void setValue(Cell cell, String value, Integer type)
	{
		// A null value leaves the cell as it was.
		if (value == null)
			return;
		if (type == null && value.startsWith("{ts '")) // a date's text, as a query or a date value gives it
		{
			// Stored as a date with a date-and-time format.
			setDate(cell, Cast._Date(value), "m/d/yy h:mm");
			return;
		}
		// Without a type, text that matches NUMBER is stored as a number and everything else as
		// text: "42" gives 42.0, while "42abc" and "true" stay text, because only an explicit
		// BOOLEAN type stores a boolean.
		int t = type != null ? type.intValue() : NUMBER.matcher(value.trim()).matches() ? NUMERIC : STRING;
		switch (t)
		{
			case NUMERIC:
				cell.setCellValue(Cast._double(value));
				break;
			case DATE:
				setDate(cell, Cast._Date(value), "m/d/yy");
				break;
			case TIME:
				setDate(cell, Cast._Date(value), "h:mm:ss");
				break;
			case BOOLEAN:
				cell.setCellValue(Cast._boolean(value));
				break;
			default:
				cell.setCellValue(value);
				break;
		}
	}

	private static void setDate(Cell cell, Date date, String format)
	{
		Workbook book = cell.getSheet().getWorkbook();
		// CellUtil reuses or creates a style that differs only in its data format, so the cell's
		// other formatting stays.
		CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT, Short.valueOf(book.createDataFormat().getFormat(format)));
		cell.setCellValue(date);
	}

	/** SpreadsheetInfo: the document properties, the sheets' names and count, and the file type. */
	public static Struct info(ExcelInfo info)
	{
		Struct s = new Struct();
		// The properties go in first, so a property with the same key as SHEETS, SHEETNAMES or
		// SPREADSHEETTYPE is replaced by the computed value.
		s.putAll(info.getSummaryInfo());
		Workbook book = info.getWorkbook();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < book.getNumberOfSheets(); i++)
			names.append(i > 0 ? "," : "").append(book.getSheetName(i));
		s.put("SHEETNAMES", names.toString());
		s.put("SHEETS", Integer.valueOf(book.getNumberOfSheets()));
		s.put("SPREADSHEETTYPE", book instanceof HSSFWorkbook ? "xls" : "xlsx");
		return s;
	}

	private static Struct comment(Comment c)
	{
		Struct s = new Struct();
		s.put("COMMENT", c.getString().getString());
		s.put("AUTHOR", c.getAuthor() == null ? "" : c.getAuthor());
		// Row and column are reported 1-based.
		s.put("ROW", Integer.valueOf(c.getRow() + 1));
		s.put("COLUMN", Integer.valueOf(c.getColumn() + 1));
		return s;
	}

	/** The comment of one cell (an empty struct when it has none). */
	public static Struct getCellComment(ExcelInfo info, int rowNum, int colNum)
	{
		Cell cell = existingCell(sheet(info), rowNum - 1, colNum - 1);
		return cell == null || cell.getCellComment() == null ? new Struct() : comment(cell.getCellComment());
	}

	/** The comments of the whole sheet. */
	public static ArrayList<Struct> getCellComment(ExcelInfo info)
	{
		ArrayList<Struct> all = new ArrayList<Struct>();
		// The order follows the map that POI returns.
		for (Comment c : sheet(info).getCellComments().values())
			all.add(comment(c));
		return all;
	}

	/** The formulas of the whole sheet, each with its row and column. */
	public ArrayList<Struct> getCellFormula(ExcelInfo info)
	{
		ArrayList<Struct> all = new ArrayList<Struct>();
		for (Row r : sheet(info))
			for (Cell c : r)
				if (c.getCellType() == CellType.FORMULA)
				{
					Struct s = new Struct();
					s.put("FORMULA", c.getCellFormula());
					s.put("ROW", Integer.valueOf(c.getRowIndex() + 1));
					s.put("COLUMN", Integer.valueOf(c.getColumnIndex() + 1));
					all.add(s);
				}
		return all;
	}

	/** The cell's formula without the leading "=", "" when the cell holds none. */
	public String getCellFormula(ExcelInfo info, int rowNum, int colNum)
	{
		Cell cell = existingCell(sheet(info), rowNum - 1, colNum - 1);
		return cell != null && cell.getCellType() == CellType.FORMULA ? cell.getCellFormula() : "";
	}

	public void setCellFormula(ExcelInfo info, String formula, int row, int column)
	{
		// POI takes a formula without the leading "=", so "=SUM(A1:A3)" is stored as SUM(A1:A3).
		if (formula.startsWith("="))
			formula = formula.substring(1);
		cell(sheet(info), row - 1, column - 1).setCellFormula(formula);
		updateRowCount(info);
	}

	/** The comment's text under "comment", its author under "author", and its box size (visible, anchor rows/columns). */
	public void setCellComment(ExcelInfo info, Map comment, int row, int column)
	{
		Sheet sheet = sheet(info);
		Drawing drawing = info.getDrawing();
		// The cached drawing is reused only while it is still the current sheet's; otherwise the
		// sheet's own drawing is fetched, or created when the sheet has none.
		if (drawing == null || sheet.getDrawingPatriarch() != drawing)
		{
			drawing = sheet.getDrawingPatriarch();
			if (drawing == null)
				drawing = sheet.createDrawingPatriarch();
			info.setDrawing(drawing);
		}
		CreationHelper helper = info.getWorkbook().getCreationHelper();
		ClientAnchor anchor = helper.createClientAnchor();
		anchor.setRow1(row - 1);
		// The box starts at the given 1-based column used as a zero-based index, one column to the
		// right of the cell, and spans height rows (default 3) and width columns (default 2). For
		// example, row 2, column 3 gives zero-based rows 1 to 4 and columns 3 to 5.
		anchor.setCol1(column);
		anchor.setRow2(row - 1 + intValue(comment, "height", 3));
		anchor.setCol2(column + intValue(comment, "width", 2));
		Comment c = drawing.createCellComment(anchor);
		Object text = get(comment, "comment");
		c.setString(helper.createRichTextString(text == null ? "" : text.toString()));
		Object author = get(comment, "author");
		if (author != null)
			c.setAuthor(author.toString());
		// visible is optional; when it is absent the comment keeps its default visibility.
		Object visible = get(comment, "visible");
		if (visible != null)
			c.setVisible(Cast._boolean(visible));
		cell(sheet, row - 1, column - 1).setCellComment(c);
	}

	// ---------------------------------------------------------------- formats

	public static void formatCell(ExcelInfo info, Map format, int row, int column)
	{
		formatCellRange(info, format, row, column, row, column);
	}

	public static void formatCellRange(ExcelInfo info, Map format, int startrow, int startcolumn, int endrow, int endcolumn)
	{
		Sheet sheet = sheet(info);
		// Sorting the format map gives equal maps the same key, whatever their key order.
		String formatKey = new TreeMap(format).toString();
		for (int r = startrow; r <= endrow; r++)
			for (int c = startcolumn; c <= endcolumn; c++)
			{
				Cell cell = cell(sheet, r - 1, c - 1);
				// The cache key is the cell's current style plus the format, so all cells that
				// start from the same style share one new style instead of each creating its own.
				// The cache lives on the info and lasts across calls.
				String key = cell.getCellStyle().getIndex() + formatKey;
				CellStyle done = info.formatStyles.get(key);
				if (done != null)
					cell.setCellStyle(done);
				else
				{
					format(cell, format);
					info.formatStyles.put(key, cell.getCellStyle());
				}
			}
		updateRowCount(info);
	}

	/** Formats the cells of the row up to the last used column. */
	public static void formatRow(ExcelInfo info, Map format, int row)
	{
		// Formats up to the widest row's column count, or column 1 on an empty sheet; missing
		// cells are created, so blank cells get the format too.
		int cols = Math.max(1, getColumnCount(sheet(info)));
		formatCellRange(info, format, row, 1, row, cols);
	}

	public static void formatRows(ExcelInfo info, Map format, String rows)
	{
		for (int r : numbers(rows))
			formatRow(info, format, r);
	}

	/** Formats the cells of the column down to the last used row. */
	public static void formatColumn(ExcelInfo info, Map format, int column)
	{
		// Down to the last row, or row 1 on an empty sheet.
		int rows = isSheetContaingRows(info) + 1;
		formatCellRange(info, format, 1, column, Math.max(1, rows), column);
	}

	public static void formatColumns(ExcelInfo info, Map format, String columns)
	{
		for (int c : numbers(columns))
			formatColumn(info, format, c);
	}

	// Keys: alignment, bold, color, dataformat, fgcolor, fillpattern, font, fontsize, italic,
	// rotation, strikeout, textwrap, underline, verticalalignment, indent, hidden, locked and the
	// borders topborder, bottomborder, leftborder, rightborder (with topbordercolor…).
	private static void format(Cell cell, Map format)
	{
		Workbook book = cell.getSheet().getWorkbook();
		CellStyle style = book.createCellStyle();
		// A fresh style is cloned from the cell's, and a fresh font copies the old one, so only
		// the keys in the map change the look.
		style.cloneStyleFrom(cell.getCellStyle());
		Font font = book.createFont();
		Font old = book.getFontAt(cell.getCellStyle().getFontIndex());
		font.setFontName(old.getFontName());
		font.setFontHeightInPoints(old.getFontHeightInPoints());
		font.setBold(old.getBold());
		font.setItalic(old.getItalic());
		font.setUnderline(old.getUnderline());
		font.setStrikeout(old.getStrikeout());
		font.setColor(old.getColor());
		for (Object o : format.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			String key = String.valueOf(e.getKey()).toLowerCase();
			// Keys match in any case and values are trimmed; unknown keys are ignored.
			String value = String.valueOf(e.getValue()).trim();
			switch (key)
			{
				// Names must match POI's enum constants in any case, such as "center"; an unknown
				// name throws IllegalArgumentException from valueOf.
				case "alignment": style.setAlignment(HorizontalAlignment.valueOf(value.toUpperCase())); break;
				case "verticalalignment":
					// Both "top" and "vertical_top" select TOP.
					String v = value.toUpperCase();
					style.setVerticalAlignment(VerticalAlignment.valueOf(v.startsWith("VERTICAL_") ? v.substring(9) : v));
					break;
				case "bold": font.setBold(Cast._boolean(value)); break;
				case "italic": font.setItalic(Cast._boolean(value)); break;
				case "strikeout": font.setStrikeout(Cast._boolean(value)); break;
				case "underline": font.setUnderline(Cast._boolean(value) ? Font.U_SINGLE : Font.U_NONE); break;
				case "color": font.setColor(color(value)); break;
				case "font": font.setFontName(value); break;
				// Sizes are truncated to whole points, so "10.5" gives 10.
				case "fontsize": font.setFontHeightInPoints((short) Cast._double(value)); break;
				case "fgcolor":
					style.setFillForegroundColor(color(value));
					// A foreground color shows only with a fill pattern, so a solid fill is set
					// when the style has none.
					if (style.getFillPattern() == FillPatternType.NO_FILL)
						style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					break;
				case "bgcolor": style.setFillBackgroundColor(color(value)); break;
				case "fillpattern": style.setFillPattern(FillPatternType.valueOf(value.toUpperCase())); break;
				case "dataformat": style.setDataFormat(book.createDataFormat().getFormat(value)); break;
				case "textwrap": style.setWrapText(Cast._boolean(value)); break;
				case "rotation": style.setRotation((short) Cast._double(value)); break;
				case "indent": style.setIndention((short) Cast._double(value)); break;
				case "hidden": style.setHidden(Cast._boolean(value)); break;
				case "locked": style.setLocked(Cast._boolean(value)); break;
				case "topborder": style.setBorderTop(BorderStyle.valueOf(value.toUpperCase())); break;
				case "bottomborder": style.setBorderBottom(BorderStyle.valueOf(value.toUpperCase())); break;
				case "leftborder": style.setBorderLeft(BorderStyle.valueOf(value.toUpperCase())); break;
				case "rightborder": style.setBorderRight(BorderStyle.valueOf(value.toUpperCase())); break;
				case "topbordercolor": style.setTopBorderColor(color(value)); break;
				case "bottombordercolor": style.setBottomBorderColor(color(value)); break;
				case "leftbordercolor": style.setLeftBorderColor(color(value)); break;
				case "rightbordercolor": style.setRightBorderColor(color(value)); break;
				default: break;
			}
		}
		style.setFont(font);
		cell.setCellStyle(style);
	}

	private static short color(String name)
	{
		// Names are POI's IndexedColors constants in any case, such as "red" or "light_blue".
		return IndexedColors.valueOf(name.trim().toUpperCase()).getIndex();
	}

	// ---------------------------------------------------------------- images

	/** An image file (png, jpg/jpeg, bmp) placed at anchor "startrow,startcol[,endrow,endcol]". */
	public static void addImage(ExcelInfo info, String path, String anchor)
	{
		// The type is the text after the last dot; a path with no dot uses the whole path as the
		// type and is rejected below.
		String type = path.substring(path.lastIndexOf('.') + 1);
		try
		{
			addImage(info, Files.readAllBytes(new File(path).toPath()), type, anchor);
		}
		catch (IOException e)
		{
			throw new ExcelIOException(e);
		}
	}

	public static void addImage(ExcelInfo info, byte[] imageData, String imageType, String anchor)
	{
		int type;
		// Only png, jpg, jpeg and bmp are accepted, matched in any case; any other type throws
		// InvalidInputException.
		switch (imageType.toLowerCase())
		{
			case "png": type = Workbook.PICTURE_TYPE_PNG; break;
			case "jpg":
			case "jpeg": type = Workbook.PICTURE_TYPE_JPEG; break;
			case "bmp": type = Workbook.PICTURE_TYPE_DIB; break;
			default: throw new InvalidInputException();
		}
		Workbook book = info.getWorkbook();
		int index = book.addPicture(imageData, type);
		Sheet sheet = sheet(info);
		Drawing drawing = sheet.getDrawingPatriarch();
		if (drawing == null)
			drawing = sheet.createDrawingPatriarch();
		info.setDrawing(drawing);
		// The anchor needs at least the start row and column.
		List<Integer> coords = numbers(anchor);
		ClientAnchor ca = book.getCreationHelper().createClientAnchor();
		ca.setRow1(coords.get(0) - 1);
		ca.setCol1(coords.get(1) - 1);
		// With four numbers, the end row and column are used exactly as given, without the minus
		// one applied to the start. With two numbers, the picture is resized to its own size from
		// the start cell.
		if (coords.size() >= 4)
		{
			ca.setRow2(coords.get(2));
			ca.setCol2(coords.get(3));
			drawing.createPicture(ca, index);
		}
		else
			drawing.createPicture(ca, index).resize();
	}

	// ---------------------------------------------------------------- reading

	/** Zero-based sheet; headerrow is the zero-based row to leave out, -1 for none. */
	public ArrayList<String[]> readXLS(int sheet, int headerrow)
	{
		return readXLS(sheet, "", "", headerrow);
	}

	public ArrayList<String[]> readXLS(int sheet, String rows, int headerrow)
	{
		return readXLS(sheet, rows, "", headerrow);
	}

	/** rows and columns are 1-based lists of numbers and ranges ("1,3-5"); empty selects all. */
	public ArrayList<String[]> readXLS(int sheet, String rows, String columns, int headerrow)
	{
		// A zero-based sheet, unlike the 1-based row and column lists.
		Sheet s = workbook.getSheetAt(sheet);
		List<Integer> rowList = rows == null || rows.trim().length() == 0 ? null : numbers(rows);
		List<Integer> colList = columns == null || columns.trim().length() == 0 ? null : numbers(columns);
		if (rowList == null)
		{
			rowList = new ArrayList<Integer>();
			// Takes every row from the first to the last, gaps included: rows 2 and 5 give rows 2
			// to 5, with rows 3 and 4 read as empty strings.
			if (s.getPhysicalNumberOfRows() > 0)
				for (int r = s.getFirstRowNum(); r <= s.getLastRowNum(); r++)
					rowList.add(r + 1);
		}
		// Every returned row is as wide as the widest row, or as the column list when one is
		// given.
		int width = Math.max(0, getColumnCount(s));
		if (colList == null)
		{
			colList = new ArrayList<Integer>();
			for (int c = 1; c <= width; c++)
				colList.add(c);
		}
		Integer[] cols = colList.toArray(new Integer[0]);
		ArrayList<String[]> values = new ArrayList<String[]>();
		for (int r : rowList)
		{
			// headerrow is zero-based, so headerrow 0 skips the sheet's first row and -1 skips
			// none.
			if (r - 1 == headerrow)
				continue;
			values.add(getValuesAt(s, r - 1, cols));
		}
		return values;
	}

	/** The texts of the zero-based row, null when the sheet has no such row. */
	public String[] getValuesAt(int sheet, int row)
	{
		Sheet s = workbook.getSheetAt(sheet);
		Row r = s.getRow(row);
		// Reads up to the row's own last cell; a row without cells gives an empty array.
		return r == null ? null : getValuesAt(s, row, 0, Math.max(0, (int) r.getLastCellNum()));
	}

	/** The texts of the given 1-based columns of the zero-based row. */
	public String[] getValuesAt(Sheet sheet, int row, Integer[] cols)
	{
		String[] values = new String[cols.length];
		for (int i = 0; i < cols.length; i++)
			values[i] = text(sheet, row, cols[i] - 1);
		return values;
	}

	/** The texts of the zero-based columns start (inclusive) to end (exclusive) of the zero-based row. */
	public String[] getValuesAt(Sheet sheet, int row, int start, int end)
	{
		String[] values = new String[Math.max(0, end - start)];
		for (int i = 0; i < values.length; i++)
			values[i] = text(sheet, row, start + i);
		return values;
	}

	private String text(Sheet sheet, int row, int col)
	{
		Cell cell = existingCell(sheet, row, col);
		if (cell == null)
			return "";
		// A formula cell gives its computed result as formatted text.
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		return new DataFormatter().formatCellValue(cell, evaluator);
	}

	/** The numbers of a list such as "1,3,5". */
	public Integer[] doProcessList(String list)
	{
		return numbers(list).toArray(new Integer[0]);
	}

	/** The bounds of a range such as "2-5" ("3" gives 3 and 3). */
	public int[] doProcessRange(String range)
	{
		// For example, "2-5" gives 2 and 5, and "3" gives 3 and 3.
		String[] parts = range.trim().split("-");
		int start = Integer.parseInt(parts[0].trim());
		int end = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : start;
		return new int[] { start, end };
	}

	// The numbers of a comma-delimited list of numbers and ranges such as "1,3-5".
	private static List<Integer> numbers(String list)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (String part : list.split(","))
		{
			part = part.trim();
			if (part.length() == 0)
				continue;
			// The dash is searched from the second character, so a leading minus belongs to the
			// number. "-2" gives -2, "1,3-5" gives 1, 3, 4 and 5, "5-3" gives nothing, and
			// duplicates stay. Text that isn't a number throws InvalidInputException.
			int dash = part.indexOf('-', 1);
			try
			{
				if (dash < 0)
					result.add(Integer.valueOf(part));
				else
					for (int i = Integer.parseInt(part.substring(0, dash).trim()); i <= Integer.parseInt(part.substring(dash + 1).trim()); i++)
						result.add(i);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidInputException();
			}
		}
		return result;
	}

	/** Rows as CSV lines; values with a comma, quote or line break are quoted. */
	public String populateCSV(ArrayList<String[]> values)
	{
		StringBuilder sb = new StringBuilder();
		for (String[] row : values)
		{
			for (int i = 0; i < row.length; i++)
			{
				if (i > 0)
					sb.append(',');
				String v = row[i] == null ? "" : row[i];
				// A value containing a comma, quote or line break is quoted, with inner quotes
				// doubled: a"b becomes "a""b".
				if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
					v = '"' + v.replace("\"", "\"\"") + '"';
				sb.append(v);
			}
			// Every row ends with a newline, the last row included.
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Reverses populateCSV. A quote opens quoting anywhere in a value, a doubled quote inside
	 * quotes gives one quote, and commas and line breaks inside quotes are kept as text.
	 */
	private static ArrayList<String[]> parseCSV(String csv)
	{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ArrayList<String> row = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < csv.length(); i++)
		{
			char ch = csv.charAt(i);
			if (quoted)
			{
				if (ch == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"')
				{
					value.append('"');
					i++;
				}
				else if (ch == '"')
					quoted = false;
				else
					value.append(ch);
			}
			else if (ch == '"')
				quoted = true;
			else if (ch == ',')
			{
				row.add(value.toString());
				value.setLength(0);
			}
			else if (ch == '\n' || ch == '\r')
			{
				// CR LF counts as a single line break.
				if (ch == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n')
					i++;
				row.add(value.toString());
				value.setLength(0);
				rows.add(row.toArray(new String[0]));
				row = new ArrayList<String>();
			}
			else
				value.append(ch);
		}
		// The last line is kept even without a closing newline, but text that ends in a newline
		// adds no empty row, so "a,b\n" gives one row.
		if (value.length() > 0 || !row.isEmpty())
		{
			row.add(value.toString());
			rows.add(row.toArray(new String[0]));
		}
		return rows;
	}

	// ---------------------------------------------------------------- writing

	public static byte[] readBinary(ExcelInfo info)
	{
		// Returns the whole workbook, every sheet, as file bytes, and leaves the info unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			info.getWorkbook().write(out);
		}
		catch (IOException e)
		{
			throw new ExcelIOException(e);
		}
		return out.toByteArray();
	}

	/** Writes the whole workbook of the info. */
	public static void writeExcel(String filename, ExcelInfo info, String password, boolean update, Object autosize)
	{
		Workbook book = info.getWorkbook();
		// Columns the info lists as set by hand are left out of autosizing.
		finish(book, password, autosize, info.getIgnoreColumnsForAutoResize());
		write(book, filename);
	}

	/**
	 * Writes the info's current sheet under sheetname: on update into the existing file (the sheet of
	 * that name replaced), else as the whole workbook with the current sheet renamed.
	 */
	public static void writeExcel(String filename, ExcelInfo info, String sheetname, String password, boolean update, Object autosize)
	{
		if (update && new File(filename).exists())
		{
			Workbook book = open(filename);
			// The named sheet is replaced by an empty one in the same position, then filled cell
			// by cell from the current sheet.
			Sheet target = replaceSheet(book, sheetname);
			Sheet src = sheet(info);
			// Each source style is cloned once per write and shared by every cell that uses it.
			Map<Short, CellStyle> styles = new HashMap<Short, CellStyle>();
			for (Row row : src)
				for (Cell cell : row)
				{
					Cell dst = cell(target, row.getRowNum(), cell.getColumnIndex());
					copyCell(cell, dst);
					// Styles can be cloned only between workbooks of the same kind; between xls
					// and xlsx, only the number format is carried over.
					if (book.getClass() == src.getWorkbook().getClass())
						dst.setCellStyle(copyStyle(book, cell.getCellStyle(), styles));
					else
						CellUtil.setCellStyleProperty(dst, CellUtil.DATA_FORMAT, book.createDataFormat().getFormat(cell.getCellStyle().getDataFormatString()));
				}
			finish(book, password, autosize, info.getIgnoreColumnsForAutoResize());
			write(book, filename);
		}
		else
		{
			Workbook book = info.getWorkbook();
			int index = book.getSheetIndex(sheet(info));
			// Renamed both in the workbook and in the info, so sheet(info) still finds the sheet
			// by name afterwards.
			if (!sheetname.equals(book.getSheetName(index)))
			{
				book.setSheetName(index, sheetname);
				info.setExcelSheetName(sheetname);
			}
			// The whole workbook, other sheets included, is then written.
			writeExcel(filename, info, password, update, autosize);
		}
	}

	/** Writes rows of text to the sheet sheetname, in the existing file on update; .xlsx files are XSSF. */
	public static void writeExcel(String filename, ArrayList<String[]> values, String sheetname, String password, boolean update, Object autosize)
	{
		Workbook book;
		Sheet sheet;
		if (update && new File(filename).exists())
		{
			book = open(filename);
			sheet = replaceSheet(book, sheetname);
		}
		else
		{
			// A new file is xlsx only when its name ends in .xlsx, in any case; any other name
			// gives xls.
			book = filename.toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
			sheet = book.createSheet(sheetname);
		}
		for (int r = 0; r < values.size(); r++)
		{
			String[] row = values.get(r);
			// The first row is always stored as text, as a header row; the other rows take the
			// automatic type.
			for (int c = 0; c < row.length; c++)
				setValue(cell(sheet, r, c), row[c], r == 0 ? Integer.valueOf(STRING) : null);
		}
		// No columns are excluded from autosizing here.
		finish(book, password, autosize, new ArrayList());
		write(book, filename);
	}

	public static void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize)
	{
		// A null sheet name becomes Sheet1.
		writeExcel(filename, parseCSV(csv), sheetname == null ? "Sheet1" : sheetname, password, update, autosize);
	}

	private static Sheet replaceSheet(Workbook book, String sheetname)
	{
		// Recreating the sheet at its old index keeps the sheet order but discards the old
		// content; a sheet that doesn't exist yet is added at the end.
		int index = book.getSheetIndex(sheetname);
		if (index != -1)
		{
			book.removeSheetAt(index);
			Sheet sheet = book.createSheet(sheetname);
			book.setSheetOrder(sheetname, index);
			return sheet;
		}
		return book.createSheet(sheetname);
	}

	private static CellStyle copyStyle(Workbook book, CellStyle src, Map<Short, CellStyle> styles)
	{
		Short key = Short.valueOf(src.getIndex());
		CellStyle style = styles.get(key);
		if (style == null)
		{
			style = book.createCellStyle();
			style.cloneStyleFrom(src);
			styles.put(key, style);
		}
		return style;
	}

	private static Workbook open(String filename)
	{
		try
		{
			return WorkbookFactory.create(new FileInputStream(filename));
		}
		catch (IOException e)
		{
			throw new ExcelIOException(e);
		}
	}

	// Sizes the columns to their content (autosize true: all but those set by hand; a list: the
	// 1-based columns listed) and protects the sheets with the password.
	private static void finish(Workbook book, String password, Object autosize, List ignore)
	{
		// An autosize List sizes only the 1-based columns it lists. Null sizes every column except
		// the ignored ones. Any other value goes through Cast._boolean, so a false value sizes no
		// column.
		List listed = autosize instanceof List ? (List) autosize : null;
		boolean size = listed != null || autosize == null || Cast._boolean(autosize);
		for (Sheet sheet : book)
		{
			if (size)
				for (int c = 0; c < getColumnCount(sheet); c++)
					if (listed != null ? listedColumn(listed, c + 1) : !ignore.contains(Integer.valueOf(c + 1)))
						sheet.autoSizeColumn(c);
			// A null or empty password leaves the sheets unprotected.
			if (password != null && password.length() > 0)
				sheet.protectSheet(password);
		}
	}

	private static boolean listedColumn(List listed, int column)
	{
		// List entries may be numbers or numeric text and are truncated, so "3" and 3.7 both match
		// column 3.
		for (Object o : listed)
			if ((int) Cast._double(o) == column)
				return true;
		return false;
	}

	private static void write(Workbook book, String filename)
	{
		// The stream is closed even when writing fails; IO errors surface as ExcelIOException.
		try (OutputStream out = new FileOutputStream(filename))
		{
			book.write(out);
		}
		catch (IOException e)
		{
			throw new ExcelIOException(e);
		}
	}

	// ---------------------------------------------------------------- errors

	public static class ExcelInvalidSheetNameException extends ApplicationException
	{
		/**
		 * The name that wasn't found, from removeSheet or setActiveSheet.
		 */
		public String sheetname;

		public ExcelInvalidSheetNameException(String sheetname)
		{
			this.sheetname = sheetname;
		}
	}

	public static class ExcelInvalidSheetException extends ApplicationException
	{
		/**
		 * The 1-based number that falls outside the workbook's sheets.
		 */
		public int sheetnum;

		public ExcelInvalidSheetException(int sheetnum)
		{
			this.sheetnum = sheetnum;
		}
	}

	public static class ExcelSheetExistsException extends ApplicationException
	{
		/**
		 * The name that createSheet found already taken.
		 */
		public String sheetname;

		public ExcelSheetExistsException(String sheetname)
		{
			this.sheetname = sheetname;
		}
	}

	public static class ExcelInvalidDatatypeException extends ApplicationException
	{
		public String datatype;

		public ExcelInvalidDatatypeException(String datatype)
		{
			this.datatype = datatype;
		}
	}

	public static class ExcelInvalidDatatypeTypeException extends ApplicationException
	{
	}

	public static class InvalidExcelFormatException extends ApplicationException
	{
	}

	public static class InvalidDataException extends ApplicationException
	{
	}

	public static class InvalidInputException extends ApplicationException
	{
	}

	public static class ExcelIOException extends ApplicationException
	{
		/**
		 * Wraps IO failures from reading images, writing workbooks and opening files.
		 */
		public ExcelIOException(Throwable cause)
		{
			super(cause);
		}
	}

	// Read from a map whose keys may differ in case.
	private static Object get(Map map, String key)
	{
		// A linear scan; when two keys differ only in case, whichever the map yields first wins.
		for (Object o : map.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			if (key.equalsIgnoreCase(String.valueOf(e.getKey())))
				return e.getValue();
		}
		return null;
	}

	private static int intValue(Map map, String key, int dflt)
	{
		Object v = get(map, key);
		// Numeric text works too and is truncated, so "2.7" gives 2.
		return v == null ? dflt : (int) Cast._double(v);
	}
}
