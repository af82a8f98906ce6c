/*
 * Implements the cfspreadsheet tag: the setters load the attributes, then doStartTag branches on
 * action to read a workbook from src or to write or update the file at filename. A read can yield
 * a query, CSV text, HTML table rows, or an ExcelInfo kept as a page variable. A write takes a
 * named ExcelInfo, a CSV string or a query. The sheet number arrives 1-based and is made 0-based
 * at tag start; the read paths share readExcel, which may replace it with the index of a named
 * sheet. Results go into pageContext under the name or query attribute, and release restores the
 * defaults so the instance can be reused.
 */
package coldfusion.tagext.lang;

import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.sql.Types;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class SpreadSheetTag extends GenericTag
{
	/**
	 * One permission object shared by every instance and returned by getPermission.
	 */
	private static final GenericTagPermission tp = new GenericTagPermission("cfspreadsheet");

	private String src;

	private String query = null;

	private String action;

	private String rows;

	private String columns;

	private String columnnames;

	/**
	 * 1-based header row number as given in the tag; -1 means no header row. The code subtracts 1
	 * before passing it to Excel, so row 1 becomes index 0.
	 */
	private int headerrow = -1;

	/**
	 * Holds the 1-based sheet number until doStartTag decrements it; from then on it is a 0-based
	 * index, and a sheet name lookup can overwrite it.
	 */
	private int sheet = 1;

	private String sheetname;

	private String name;

	private String format;

	private String filename;

	private String password;

	/**
	 * Column count of the whole sheet, set by readExcelToQuery before populateQuery uses it as the
	 * width of every query row.
	 */
	private int maxcolcount = 0;

	private boolean overWrite;

	/**
	 * True only for action update. It makes isOverWrite true and is passed to each Excel write
	 * call.
	 */
	private boolean update = false;

	private boolean excludeHeaderRow = false;

        /**
         * Set by setSheetName or by a positive setSheet; saveToVar then trims the stored workbook
         * down to that one sheet.
         */
        private boolean sheetNoProvided = false;
        
        /**
         * May be a boolean-like value or an Array; doStartTag rejects any other non-null type.
         */
        private Object autosize = true;

	public int doStartTag()
	{
            onTagStart();
            // Turns the 1-based sheet number into a 0-based index, so the default 1 becomes 0. It
            // must run once per tag run; release puts the value back to 1.
            sheet--;
            FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support, tagNameFromClass(), null);
            // A null autosize passes this check, so only values that are neither an Array nor
            // convertible to a boolean raise the exception.
            if(autosize != null && !(autosize instanceof Array) && !CFPage.IsBoolean(autosize))
            {
                throw new ExcelInvalidAutosizeException();
            }
		
            // The flag is set before dispatch because the write branch condition and isOverWrite
            // both read it.
            if (action.equalsIgnoreCase("update"))
            {
                update = true;
            }

            if (action.equalsIgnoreCase("read"))
            {
                // In a read, a query attribute takes precedence over name and format.
                if (query != null)
                {
                    readExcelToQuery();
                }
                else if (format != null && name != null)
                {
                    if (format.equalsIgnoreCase("csv"))
                    {
                        readExcelToCSV();
                    }
                    else if (format.equalsIgnoreCase("html"))
                    {
                        readExcelToHTML();
                    }
                    else
                    {
                        throw new ExcelIllegalValueException(format, "format");
                    }
                }
                else if (format == null && name != null)
                {
                    // With a name and no format, the parsed workbook itself is stored rather than
                    // converted text.
                    saveToVar();
                }
                else
                {
                    throw new ExcelMissingAttributeException("read", "query/name");
                }
            }
            else if (action.equalsIgnoreCase("write") || update)
            {
                //If overwrite is set, overwrite the file even if it exists
                if (filename != null)
                {
                    File destFile = VFSFileFactory.getFileObject(filename);
                    // During an update isOverWrite is true, so an existing file is accepted
                    // without the overwrite attribute.
                    if(destFile.exists() && !isOverWrite())
                    {
                            throw new FileAlreadyExistsException(destFile.getAbsolutePath());
                    }
                }

                // Gives the 0-based sheet a default name, so index 0 becomes "Sheet1". This is
                // skipped when a name is given without a format, so an ExcelInfo write can use the
                // overload that takes no sheet name.
                if (sheetname == null && (name == null || format != null))
                {
                    sheetname = "Sheet" + (sheet + 1);
                }

                // throws error if filename is not provided
                if (filename == null)
                {
                    throw new ExcelMissingAttributeException("write", "filename");
                }
                //throws error if neither name or query is provided
                if ( name == null && query == null)
                {
                    throw new ExcelMissingAttributeException("write", "name");
                }
				
                if (name != null)
                {
                    // findAttribute searches the page scopes in order and returns null when the
                    // variable is absent.
                    Object o = pageContext.findAttribute(name);

                    if (o == null)
                    {
                        throw new ExcelInvalidVariableException(name);
                    }

                    if (o instanceof ExcelInfo)
                    {
                        ExcelInfo info = (ExcelInfo) o;
                        writeToExcel(info, update);
                    }
                    else if (o instanceof String && "csv".equalsIgnoreCase(format))
                    {
                        String csv = (String) o;
                        writeCSVToExcel(csv, update);
                    }
                    else
                    {
                        throw new ExcelIllegalValueException(name, "name");
                    }
                }
                else if (query != null)
                {
                    Object o = pageContext.findAttribute(query);

                    // A null value already fails the instanceof test, so the first condition alone
                    // rejects it.
                    if (!(o instanceof QueryTable) || o == null)
                    {
                        throw new ExcelIllegalValueException(query, "query");
                    }

                    // This local variable hides the query name field within this block only.
                    QueryTable query = (QueryTable) o;

                    writeToExcel(query, update);
                }
            }
            // This is reached only when no branch threw, so a failed run skips onTagEnd.
            onTagEnd();
            return SKIP_BODY;
    }

	/**
	 * @param q
	 * Function to write  contents of a QueryTable to an Excel Workbook
	 */
	public void writeToExcel(QueryTable q, boolean update)
	{
		// The first entry is the column-name row, so the sheet gets a header row followed by one
		// row per record.
		ArrayList<String[]> values = new ArrayList<String[]>();

		String[] cols = q.getColumnList();

		values.add(cols);
		
		// Getting the values in the form of an ArrayList
		while (!q.isLast())
		{
			Row r = q.getRow(q.getCurrentRow());
			int len = cols.length;
			String[] s = new String[len];
			for (int j = 0; j < cols.length; j++)
			{
                            Object colValue = r.getColumn(j);
                            // Null cells become empty strings, so every String[] has one entry per
                            // column.
                            s[j] = (colValue == null ? "" : colValue.toString());
			}
			values.add(s);
			q.next();
		}
		
		q.close();

		// Write the String Array to Excel Workbook
		if (sheetname != null)
		{
			Excel.writeExcel(filename, values, sheetname, password, update, autosize);
		}
		else
		{
			// Same default as doStartTag, and it is also stored in the field: sheet index 0 gives
			// "Sheet1".
			sheetname = "Sheet" + (sheet + 1);
			Excel.writeExcel(filename, values, sheetname, password, update, autosize);
		}
	}

	/**
	 * @param in
	 * Function to write  contents of a Excel Info to an Excel Workbook
	 */
	public void writeToExcel(ExcelInfo in, boolean update)
	{
		if (sheetname != null)
		{
			Excel.writeExcel(filename, in,sheetname,password,update,autosize);
		}
		else
		{
			// With no sheet name, the overload that takes none is used.
			Excel.writeExcel(filename, in, password, update, autosize);
		}
	}

	/**
	 * Returns the length of the longest row array, or 0 for an empty list.
	 */
	private int getMaxRowLength(ArrayList<String[]> val)
	{
		int len = 0;
		 
		int index = 0;
		while (index < val.size())
		{
			String[] s = val.get(index);
			index++;
			if (s.length > len)
			{
				len = s.length;
			}
		}
		return len;
	}

	/**
	 * Function writes a CSV Data to Excel workBook
	 */
	public void writeCSVToExcel(String csv, boolean update)
	{
		// sheetname has already been given its default in doStartTag because format is set on this
		// path.
		Excel.writeCSVToExcel(filename,csv,sheetname,password,update,autosize);
	}

	/** Function to save an Excel in a variable
	 */
	public void saveToVar()
	{
		try
		{
                    verifyFile(src);
                    InputStream inp = VFSFileFactory.getInputStream(src);
			
                    Excel excel = new Excel(inp);

                    if (sheetname != null)
                    {
                        // A sheet name overrides any sheet number; getSheetIndex returns -1 when
                        // no sheet has that name.
                        sheet = excel.getSheetIndex(sheetname);
                        if (sheet == -1)
                        {
                            throw new ExcelInvalidSheetNameException(sheetname);
                        }
                    }
                    else
                    {
                        try
                        {
                            // This call only probes the index. An out-of-range index is reported
                            // back in 1-based form, so index 3 is reported as sheet 4.
                            excel.getExcelInfo(sheet);
                        }
                        catch (IndexOutOfBoundsException ex)
                        {
                            throw new ExcelInvalidSheetNumberException(sheet + 1);
                        }
                    }
                    ExcelInfo info = excel.getExcelInfo(sheet);
                    Workbook book = info.getWorkbook();
                    // keep only the requested sheet in the stored workbook
                    if(sheetNoProvided){
                        // Removes sheets from the last index down so that removals never shift the
                        // indices still to be visited. With 3 sheets and sheet 1, indices 2 and 0
                        // are removed and the original second sheet remains.
                        for(int x=book.getNumberOfSheets()-1;x>=0;x--){
                            if(sheet!=x){
                                book.removeSheetAt(x);
                            }
                        }
                        // Records on the info that a specific sheet was chosen, matching the
                        // trimmed workbook.
                        info.setSheetNoProvided(sheetNoProvided);
                    }
                    pageContext.setAttribute(name, info);

		}
		catch(IOException e)
		{
			throw new ExcelTagException(e);
		}
	}

	/**
	 * @param excel workbook to read from
	 * @return the rows read from the selected sheet
	 */
	public ArrayList<String[]> readExcel(Excel excel)
	{
		ArrayList<String[]> values = null;
		if (sheetname != null)
		{
			// Changes the shared sheet field, so the callers' later getSheetAt(sheet) calls use
			// the named sheet's index.
			sheet = excel.getSheetIndex(sheetname);
			if (sheet == -1)
			{
				throw new ExcelInvalidSheetNameException(sheetname);
			}
		}
		if (excel != null)
		{
			// Picks a readXLS overload based on which of rows and columns were given; when only
			// columns is set, rows is passed as an empty string.
			if (rows != null)
			{
				if (columns != null)
				{
					if (excludeHeaderRow)
					{
						// The header index is passed only when excludeHeaderRow is set, and -1
						// otherwise; headerrow 2 passes index 1.
						values = excel.readXLS(sheet, rows, columns, headerrow - 1);
					}
					else
					{
						values = excel.readXLS(sheet, rows, columns, -1);
					}
				}
				else
				{
					if (excludeHeaderRow)
					{
						values = excel.readXLS(sheet, rows, headerrow - 1);
					}
					else
					{
						values = excel.readXLS(sheet, rows, -1);
					}
				}
			}
			else
			{
				if (columns != null)
				{
					if (excludeHeaderRow)
					{
						values = excel.readXLS(sheet, "", columns, headerrow - 1);
					}
					else
					{
						values = excel.readXLS(sheet, "", columns, -1);
					}
				}
				else
				{
					if (excludeHeaderRow)
					{
						values = excel.readXLS(sheet, headerrow - 1);
					}
					else
					{
						values = excel.readXLS(sheet, -1);
					}
				}
			}
		}
		// Null only when excel is null; otherwise it holds whatever the chosen readXLS overload
		// returned.
		return values;
	}

	public void readExcelToCSV()
	{
		// Stays an empty string when no rows were read, so the variable is still set.
		String csvString = "";
		try
		{
                    verifyFile(src);
                    InputStream inp = VFSFileFactory.getInputStream(src);
			
                    Excel excel = new Excel(inp);
                    ArrayList<String[]> values = readExcel(excel);
                    if(values != null){
                        csvString = excel.populateCSV(values);
                    }
                    pageContext.setAttribute(name, csvString);

		}
		catch(IOException e)
		{
			throw new ExcelTagException(e);
		}
	}

	public void readExcelToHTML()
	{
		String htmlString = "";
		try
		{
                    verifyFile(src);
                    InputStream inp = VFSFileFactory.getInputStream(src);
			
                    Excel excel = new Excel(inp);
                    ArrayList<String[]> values = readExcel(excel);
                    String[] header = new String[0];
                    // A header is looked up only when a header row was given; otherwise the empty
                    // array makes populateTable emit no TH cells.
                    if (headerrow != -1)
                    {
                        if (columns != null)
                        {
                                // A comma means an explicit list of column numbers; anything else
                                // is treated as a range.
                                if (columns.contains(","))
                                {
                                        Integer[] cols = new Integer[0];
                                        cols = excel.doProcessList(columns);
                                        Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                        header = excel.getValuesAt(hssfsheet,headerrow - 1,cols);
                                }
                                else
                                {
                                        int[] cols = excel.doProcessRange(columns);
                                        // Only the start is made 0-based and the end is kept as
                                        // given: a range of {2,4} gives startcol 1 and endcol 4.
                                        int startcol = cols[0] - 1;
                                        int endcol = cols[1];
                                        Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                                
                                        header = excel.getValuesAt(hssfsheet, headerrow - 1,startcol, endcol);
                                }
                        }
                        else
                        {
                            // With no column selection, the whole header row of the sheet is used.
                            header = excel.getValuesAt(sheet, headerrow - 1);
                        }
                    }

                    if(values != null){
                        htmlString = populateTable(values, header); 
                    }
                    pageContext.setAttribute(name, htmlString);
		}
		catch(IOException e)
		{
			throw new ExcelTagException(e);
		}
	}

	public void readExcelToQuery()
	{
		try
		{
                    verifyFile(src);
                    InputStream inp = VFSFileFactory.getInputStream(src);
			
                    Excel excel = new Excel(inp);
                    ArrayList<String[]> values = readExcel(excel);
			
                    // Counts the columns of the whole sheet, not of the selected columns, so every
                    // query row gets this width.
                    maxcolcount = Excel.getColumnCount(excel.getWorkbook().getSheetAt(sheet));
	
                    // When readExcel returns null, no query variable is set.
                    if(values != null){
                        // Named columns take priority: the header row is read for names only when
                        // headerrow is set and columnnames is absent.
                        if (!(headerrow != -1 && columnnames == null)){
                            populateQuery(values);
                        }
                        else {
                            String[] header = null;
                            if (columns != null)
                            {
                                    if (columns.contains(","))
                                    {
                                            Integer[] cols = new Integer[0];
                                            cols = excel.doProcessList(columns);
                                            Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                            header = excel.getValuesAt(hssfsheet,headerrow - 1,cols);
                                    }
                                    else
                                    {
                                            int[] cols = excel.doProcessRange(columns);
                                            int startcol = cols[0] - 1;
                                            int endcol = cols[1];
                                            Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                            header = excel.getValuesAt(hssfsheet,headerrow - 1,startcol, endcol);
                                    }
                            }
                            else
                            {
                                    header = excel.getValuesAt(sheet, headerrow - 1);
                            }
                            // A missing header row is reported with the 1-based number the tag was
                            // given.
                            if(header == null)
                            {
                                throw new ExcelInvalidHeaderRowException(headerrow);
                            }
                            populateQuery(values, header);
                        }
                    }
			
		}
		catch(IOException e)
		{
			throw new ExcelTagException(e);
		}
	}

	private String populateTable(ArrayList<String[]> values, String[] header)
	{
		ListIterator iter = values.listIterator();
		String linesep = System.getProperty("line.separator");
		String htmlString = "";

		// Header cells are emitted as TH elements before the first TR, not wrapped in a row of
		// their own. Empty header strings are skipped.
		if (header != null && header.length > 0) {
			for (String s : header)
			{
				if (!s.equalsIgnoreCase(""))
				{
					htmlString += linesep + "<TH>" + encodeHtml(s) + "</TH>" + linesep;
				}
			}
		}
		while (iter.hasNext())
		{
			String[] row = (String[]) iter.next();
			htmlString += "<TR>" + linesep;
			for (int index = 0; index < row.length; index++)
			{
				String val = row[index];
				// Null or empty cells become &nbsp; so every cell still renders with content. All
				// other text is escaped.
				if (val == null || val.equalsIgnoreCase(""))
				{
					val = "&nbsp;";
				}
				else
				{
					val = encodeHtml(val);
				}
				// Each cell value sits on its own line between its TD tags, using the platform
				// line separator.
				htmlString += "<TD>" + linesep + val + linesep + "</TD>" + linesep;
			}
			htmlString += "</TR>" + linesep;
		}
		return htmlString;
	}

	/**
	 * Escapes the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String encodeHtml(String text)
	{
		// The input length is only an initial capacity; escapes make the builder grow.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void populateQuery(ArrayList<String[]> values, String[] colnames)
	{
		QueryTable resultQuery = new QueryTable();
		String colname = "col";
		ListIterator iter = values.listIterator();
		// start is both the 0-based index of the current list entry and, plus 1, the query row
		// being filled.
		int start = 0;
		while (iter.hasNext())
		{
			String[] row = (String[]) iter.next();
			int rowlength = maxcolcount;
			// The column layout is built while handling the first row. An empty values list
			// therefore stores the empty QueryTable created above.
			if (start ==0)
			{
				String[] QueryColumns;
				int[] columnTypes;
				String[] columnTypeNames;
				if (rowlength > 0)
				{
					QueryColumns = new String[rowlength];
					columnTypes = new int[rowlength];
					columnTypeNames = new String[rowlength];
				}
				else
				{
					QueryColumns = new String[1];
					columnTypes = new int[1];
					columnTypeNames = new String[1];
					columnTypes[0] = Types.VARCHAR;
					columnTypeNames[0] = "VARCHAR";
					if (0 < colnames.length)
					{
						QueryColumns[0] = colnames[0];
					}
					else
					{
						QueryColumns[0] =  "col_" + 1;
					}
				}
				for (int i = 0; i < rowlength; i++)
				{
					columnTypes[i] = Types.VARCHAR;
					columnTypeNames[i] = "VARCHAR";
					// Null or empty names fall back to col_N. With colnames {"id",""} and 3
					// columns, the result is id, col_2, col_3.
					if (i < colnames.length && colnames[i] != null && !colnames[i].equalsIgnoreCase(""))
					{
						QueryColumns[i] = colnames[i];
					}
					else
					{
						QueryColumns[i] =  colname + "_" + (i + 1);
					}

				}
				// The query starts with 0 rows; one row is added per list entry below.
				resultQuery = new QueryTable(0, QueryColumns, columnTypeNames, columnTypes);
			}
			resultQuery.addRows(1);
			// An empty row still gets an empty string in column 1. Query rows and columns are
			// 1-based.
			if (row.length == 0)
			{
				resultQuery.setField(start + 1, 1, "");
			}
			for (int index = 0; index < row.length; index++)
			{
				resultQuery.setField(start + 1, index + 1, row[index]);
			}
			start++;
		}
		// Stored under the name given in the query attribute.
		pageContext.setAttribute(query, resultQuery);
	}
        /**
         * Checks for existence of the file.
         * @param filename path of the file
         * @return the full path of the file
         * @throws FileNotFoundException 
         */
	private String verifyFile(String filename) throws FileNotFoundException
	{
            // A blank path is rejected before any resolution; a null path would fail on trim.
            if (filename.trim().length() == 0)
                throw new FileNotFoundException(filename);

            // A relative path is resolved against the page. The resolved path is what is checked
            // and returned.
            filename = Utils.getFileFullPath(filename, pageContext, true);

            File file = VFSFileFactory.getFileObject(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(filename);
            }
            return filename;
	}
	private void populateQuery(ArrayList<String[]> values)
	{
		StringTokenizer stringTokenizer = null;
		if (columnnames != null)
		{
			// Names are split on tab, newline or comma and trimmed. StringTokenizer skips empty
			// tokens, so "a, b,,c" gives a, b, c.
			stringTokenizer = new StringTokenizer(columnnames, "\t\n,");
			int count = stringTokenizer.countTokens();
			String[] colnames = new String[count];
			int index = 0;
			if (stringTokenizer != null)
			{
				while (stringTokenizer.hasMoreTokens()) {
					String columnname = stringTokenizer.nextToken().trim();
					colnames[index] = columnname;
					index++;
				}
			}
			populateQuery(values,colnames);
		}
		else
		{
			// An empty array makes every column take a generated col_N name.
			populateQuery(values,new String[0]);
		}
	}

	/**
	 * @param excludeHeaderRow
	 */
	public void setExcludeHeaderRow(boolean excludeHeaderRow) {
		this.excludeHeaderRow = excludeHeaderRow;
	}

	public void setFileName(String filename)
	{
            // The path is resolved when the attribute is set, so pageContext must already be
            // available at that point.
            this.filename = Utils.getFileFullPath(filename, pageContext, true);
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setColumns(String columns)
	{
		this.columns = columns;
	}

	public void setHeaderRow(int headerrow)
	{
		this.headerrow = headerrow;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setSheetName(String sheetname)
	{
		this.sheetname = sheetname;
                // Choosing a sheet by name also makes saveToVar keep only that sheet.
                sheetNoProvided = true;
	}
	public void setColumnNames(String columnnames)
	{
		this.columnnames = columnnames;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public void setRows(String rows)
	{
		this.rows = rows;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return whether an existing file may be overwritten
	 */
	public boolean isOverWrite() {
		// An update always counts as permission to overwrite the existing file.
		return update||overWrite;
	}

	/**
	 * @param o the overWrite to set
	 */
	public void setOverWrite(boolean o) {
		this.overWrite = o;
	}
	
	public void setSheet(int sheet)
	{
              // Zero or negative numbers fall back to the first sheet and clear the chosen-sheet
              // flag.
              if (sheet > 0)
              {
                      this.sheet = sheet;
                      sheetNoProvided = true;
              }
              else
              {
                      this.sheet = 1;
                      sheetNoProvided = false;
              }
	}

	public void setSrc(String src)
	{
		try
		{
                    // The source is checked and resolved to a full path at set time; the read
                    // methods check it again when the tag runs.
                    src = verifyFile(src);
                    this.src = src;
		}
		catch(FileNotFoundException e)
		{
			throw new ExcelTagException(e);
		}
	}
	public void setAutosize(Object af){
                autosize = af;
        }

	protected Permission getPermission()
	{
		return tp;
	}

	/**
	 * Resets the fields to their initial values for reuse. maxcolcount is not reset, but
	 * readExcelToQuery assigns it before any use.
	 */
	public void release()
	{
		src = null;
		query = null;
		action = null;
		rows = null;
		columns = null;
		sheet = 1;
		columnnames = null;
		headerrow = -1;
		sheetname = null;
		name = null;
		format = null;
		filename = null;
		update = false;
		overWrite = false;
		password = null;
		excludeHeaderRow = false;
		sheetNoProvided = false;
		autosize = true;
		super.release();
	}

    // <start> Exceptions
    public class ExcelIllegalValueException extends ApplicationException
    {
        /**
         * The rejected value and the name of the attribute it came from.
         */
        public String value;
        public String attribute;

        ExcelIllegalValueException(String value, String attribute)
        {
            this.value = value;
            this.attribute = attribute;
        }
    }

    public class ExcelInvalidVariableException extends ApplicationException
    {
        /**
         * Name of the page variable that findAttribute could not find.
         */
        public String name;

        ExcelInvalidVariableException(String name)
        {
            this.name = name;
        }
    }

    public class ExcelMissingAttributeException extends ApplicationException
    {
        /**
         * The attribute that was required and the action that required it.
         */
        public String attribute;
        public String action;

        ExcelMissingAttributeException(String action, String attribute)
        {
            this.attribute = attribute;
            this.action = action;
        }
    }

    public class ExcelInvalidHeaderRowException extends ApplicationException
    {
        /**
         * Header row number as given in the tag, 1-based.
         */
        public int rownum;

        ExcelInvalidHeaderRowException(int rownum)
        {
            this.rownum = rownum;
        }
    }

    public class ExcelInvalidSheetNumberException extends ApplicationException
    {

        /**
         * Sheet number in 1-based form, as the tag user would write it.
         */
        public int sheetnum;

        ExcelInvalidSheetNumberException(int sheetnum)
        {
            this.sheetnum = sheetnum;
        }
    }

    public class ExcelInvalidSheetNameException extends ApplicationException
    {
        /**
         * The sheet name that getSheetIndex could not find.
         */
        public String sheetname;

        ExcelInvalidSheetNameException(String sheetname)
        {
            this.sheetname = sheetname;
        }
    }

    public static class FileAlreadyExistsException extends ApplicationException
    {

        /**
         * Absolute path of the existing destination file.
         */
        public String file;

        public FileAlreadyExistsException(String file)
        {
            this.file = file;
        }
    }

    public static class ExcelInvalidAutosizeException extends ApplicationException
    {
        /**
         * Carries no details; the type alone identifies the bad autosize value.
         */
        ExcelInvalidAutosizeException()
        {
            
        }
    }

}
