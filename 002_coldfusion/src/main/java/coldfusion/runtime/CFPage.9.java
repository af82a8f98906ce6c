package coldfusion.runtime;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.image.Image;
import coldfusion.image.ImageHelper;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * CFML built-in functions. Most wrap their work in RequestMonitorEventProcessor start and end
 * events named after the function. The end event fires only on a normal return.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public abstract class CFPage extends CfJspPage {

    public final void ImageBlur(Image img, int blurRadius) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(blurRadius);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageSharpen(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        // A gain of 1.0 is the default.
        img.sharpen(1.0F);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final void ImageSharpen(Image img, double gain) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen((float) gain);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final Image ImageCreateCaptcha(int height, int width, String text) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        // Defaults: difficulty "low", no font list, font size 24.
        Image img = ImageHelper.createCaptcha(height, width, text, "low", null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, fonts, fontSize);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final String SerializeJSON(Object o) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat, boolean secure) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat, boolean secure, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final Object DeserializeJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        // Strict types default to true.
        Object o = JSONUtils.deserializeJSON(s, true);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final Object DeserializeJSON(Object s, boolean strictTypes) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s, strictTypes);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public Object DeserializeJSON(String stringToBeDeserialized, boolean strictTypes, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(stringToBeDeserialized, strictTypes, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final boolean IsJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("IsJSON");
        boolean isJson = JSONUtils.isJSON(s);
        RequestMonitorEventProcessor.onFunctionEnd("IsJSON");
        return isJson;
    }

    public final boolean IsPDFObject(Object obj) {
        if (obj instanceof PDFDocWrapper)
            return true;
        else
            return false;

    }

    public final boolean IsPDFFile(Object obj) {
        boolean retVal = false;
        // Non-String arguments are never PDF files.
        if (obj instanceof String) {
            // The path is resolved against the current page context before the PDF check.
            String fname = Utils.getFileFullPath((String) obj, pageContext, true);
            return PDFDocHandler.readFile(fname);
        }
        return retVal;

    }

    public final boolean IsDDX(Object obj) {
        boolean valid = false;
        try {
            // Any failure, including a non-String argument, reports false.
            PDFDocOperation.validateDDX((String) obj, pageContext);
            valid = true;
        } catch (Exception pex) {
            valid = false;
        }
        return valid;
    }

    public final boolean IsPDFArchive(Object obj, String standard) {
        boolean valid = false;
        // A non-String argument is false without validation. Only PDFDocException maps to false;
        // other exceptions propagate.
        if (obj instanceof String)
            try {
                valid = PDFDocOperation.validateArchive((String) obj, standard);
            } catch (PDFDocException pex) {
                valid = false;
            }
        return valid;
    }

    public final String getAssemblerFontSet() {
        return ServiceFactory.getDocumentService().getAssemblerFontSet().toString();
    }

    public void Sleep(long duration) throws InterruptedException {
        RequestMonitorEventProcessor.onFunctionStart("Sleep");
        // A negative duration makes Thread.sleep throw IllegalArgumentException. Like an
        // interrupt, that skips the end event.
        Thread.sleep(duration);
        RequestMonitorEventProcessor.onFunctionEnd("Sleep");
    }

    public final ExcelInfo SpreadSheetNew() {
        // With no argument the workbook is HSSF (.xls); XSSF (.xlsx) needs an explicit true.
        return SpreadSheetNew(Boolean.valueOf(false));
    }

    private final ExcelInfo SpreadSheetNew(Boolean xmlformat) {

        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        boolean isXSSF = xmlformat.booleanValue();
        Excel excel = null;
        if (isXSSF) {
            excel = new Excel("XSSF");
        } else {
            excel = new Excel("HSSF");
        }
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    public final ExcelInfo SpreadSheetNew(String sheetname, Object xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        Excel excel = null;
        // The boolean test comes first, so the string "true" picks XSSF rather than failing the
        // format-name check.
        if (CFPage.IsBoolean(xmlformat)) {
            boolean isXSSF = Cast._boolean(xmlformat);
            if (isXSSF) {
                excel = new Excel(sheetname, "XSSF");
            } else {
                excel = new Excel(sheetname, "HSSF");
            }
        } else if (xmlformat instanceof String) {
            // Format names match case-insensitively; any other string, or a non-string,
            // non-boolean value, throws.
            if (((String) xmlformat).equalsIgnoreCase("XSSF")) {
                excel = new Excel(sheetname, "XSSF");
            } else if (((String) xmlformat).equalsIgnoreCase("HSSF")) {
                excel = new Excel(sheetname, "HSSF");
            } else {
                throw new Excel.InvalidExcelFormatException();
            }
        } else
            throw new Excel.InvalidExcelFormatException();
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    // A boolean value selects the format; any other value is taken as the sheet name
    public final ExcelInfo SpreadSheetNew(Object value) {
        if (CFPage.IsBoolean(value)) {
            return SpreadSheetNew(Boolean.valueOf(Cast._boolean((String) value)));
        } else {
            return SpreadSheetNew((String) value, Boolean.valueOf(false));
        }

    }

    public final ExcelInfo SpreadSheetRead(String filename, Object sheet) {
        int sheetnumber = 0;
        int sheetindex = 0;

        // The feature check runs before the file is opened or any monitor event fires.
        FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet", null);

        try {
            RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRead");

            InputStream inp = null;
            // Virtual-file paths are read through VFSFileFactory; other names open as local files.
            if (VFSFileFactory.checkIfVFile(filename)) {
                inp = VFSFileFactory.getInputStream(filename);
            } else {
                inp = new FileInputStream(filename);
            }

            Excel excel = new Excel(inp);
            // For sheet number = (int)
            if (CFPage.IsNumeric(sheet)) {
                // A numeric sheet is 1-based, so "2" selects index 1. The same text is also looked
                // up as a sheet name, and a sheet named "2" is kept too. A value of "0" gives -1
                // and fails as an unknown name below.
                sheetnumber = Integer.parseInt((String) sheet);
                sheetnumber--;
                sheetindex = excel.getSheetIndex((String) sheet);

            }
            // For sheet name = (String)
            else {
                sheetnumber = excel.getSheetIndex((String) sheet);
                sheetindex = sheetnumber;
            }
            // Unknown sheet name
            if (sheetnumber == -1 && !sheet.equals("all")) {
                throw new Excel.ExcelInvalidSheetNameException((String) sheet);
            }
            // The end event fires before the sheet trimming. An exception after this point leaves
            // one start and one end. An exception before it leaves a start with no end.
            RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRead");
            // "all" reads from the first sheet and keeps every sheet in the book.
            if ("all".equals((String) sheet)) {
                sheetnumber = 0;
            }

            ExcelInfo info = excel.getExcelInfo(sheetnumber);
            Workbook book = info.getWorkbook();
            if (!"all".equals((String) sheet)) {
                // Runs from the last index down, so each removal shifts only sheets already
                // visited. Both sheetnumber and sheetindex therefore still match the original
                // positions. Example: with four sheets and "2", indices 3, 2 and 0 go and the old
                // index 1 stays.
                for (int x = book.getNumberOfSheets() - 1; x >= 0; x--) {
                    if (sheetnumber != x && sheetindex != x) {
                        book.removeSheetAt(x);
                    }
                }
                info.setSheetNoProvided(true);
            }

            if (info.getExcelSheetNumber() == -1)
                throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
            else
                return info;
        } catch (IOException e) {
            throw new SpreadSheetReadException(filename, e);
        } catch (IndexOutOfBoundsException ex) {
            // Both sheet-range failures are reported with the 1-based number the caller gave.
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        } catch (IllegalArgumentException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        }

    }

    public final ExcelInfo SpreadSheetRead(String filename) {
        return SpreadSheetRead(filename, "all");
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename) {
        SpreadSheetWrite(info, filename, null, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename, Object value) {
        // A boolean third argument is the overwrite flag, with no password. Any other value is the
        // password, and overwrite stays off.
        if (CFPage.IsBoolean(value))
            SpreadSheetWrite(info, filename, null, Cast._boolean((String) value));
        else
            SpreadSheetWrite(info, filename, (String) value, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename, String password, boolean overWrite) {
        // Autosize defaults to true.
        SpreadSheetWrite(info, filename, password, overWrite, Boolean.valueOf(true));
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename, String password, boolean overWrite, Object autosize) {
        FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet", null);
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetWrite");
        File destFile = VFSFileFactory.getFileObject(filename);

        // The existence check goes through the VFS file object, so virtual files are checked the
        // same way as local ones.
        if (destFile.exists() && !overWrite) {
            // means we should not write and over write the destination file
            throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
        }
        Excel.writeExcel(filename, info, password, false, autosize);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetWrite");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetRemoveSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRemoveSheet");
        Excel.removeSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRemoveSheet");
    }

    public final void SpreadSheetSetActiveSheet(ExcelInfo info, String sheet) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");

    }

    public final void SpreadSheetSetActiveSheetNumber(ExcelInfo info, int sheetnumber) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheetnumber);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final boolean IsSpreadSheetObject(Object obj) {
        if (obj instanceof ExcelInfo)
            return true;
        else
            return false;
    }

    public final boolean IsSpreadSheetFile(String filename) {
        RequestMonitorEventProcessor.onFunctionStart("isSpreadSheetFile");

        boolean bSpreadSheet = false;

        try {
            // Any failure to open or parse counts as not a spreadsheet. Unlike SpreadSheetRead,
            // the name goes straight to FileInputStream.
            InputStream inp = new FileInputStream(filename);
            Excel excel = new Excel(inp);
            bSpreadSheet = true;
        } catch (Exception e) {
            // treating it as if the file is not a spreadsheet
        }

        RequestMonitorEventProcessor.onFunctionEnd("isSpreadSheetFile");

        return bSpreadSheet;
    }

    public final void SpreadSheetAddInfo(ExcelInfo info, Struct s) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddInfo");
        Excel.addInfo(info, s);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddInfo");
    }

    public final void SpreadSheetAddAutofilter(ExcelInfo info, String autofilter) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddAutofilter");
        // Acts on the sheet whose name the info object holds as current.
        Excel.applyAutofilter(autofilter, info.getWorkbook().getSheet(info.getExcelSheetName()));
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddAutofilter");
    }

    public final void SpreadSheetAddPagebreaks(ExcelInfo info, String rowbreaks, String colbreaks) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddPagebreaks");
        // Row breaks and column breaks are both applied to the current sheet.
        Sheet sheet = info.getWorkbook().getSheet(info.getExcelSheetName());
        Excel.applyRowbreaks(rowbreaks, sheet);
        Excel.applyColumnbreaks(colbreaks, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddPagebreaks");
    }

    public final Struct SpreadSheetInfo(ExcelInfo infoobj) {
        return Excel.info(infoobj);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        Excel.addRow(excelvar, value, row, column, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    // Insert defaults to true.
    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column) {
        SpreadSheetAddRow(excelvar, value, row, column, true);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column, boolean insert) {
        // No datatype given, so null is passed.
        SpreadSheetAddRow(excelvar, value, row, column, insert, null);

    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, boolean insert) {
        // The called overload sends its own start and end events, so this function shows up nested
        // inside itself.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        // Row -1 and column 0 are passed when no position is given.
        SpreadSheetAddRow(excelvar, value, -1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    // Insert defaults to true.
    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value) {
        SpreadSheetAddRow(excelvar, value, true);

    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object o, boolean insert) {
        // The called overload sends its own start and end events, so this function shows up nested
        // inside itself.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        // Row -1 and column 0 are passed when no position is given.
        SpreadSheetAddRows(excelvar, o, -1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q) {
        SpreadSheetAddRows(excelvar, q, -1, 0, true);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert) {
        // No datatypes and no column header row.
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, null, false);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert, Object datatypes) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, datatypes, false);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert, Object datatypes,
            boolean insertColumnHeader) {

        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");

        String[] ds = null;
        Array d = null;
        // Datatypes must be an Array or null; any other type is rejected before rows are written.
        if (null != datatypes) {
            if (datatypes instanceof Array)
                d = (Array) datatypes;
            else
                throw new Excel.ExcelInvalidDatatypeTypeException();
        }

        if (q instanceof QueryTable) {
            // The datatype array is sized by the query's row count.
            if (d != null)
                ds = (String[]) d.toArray(new String[((QueryTable) q).getRowCount()]);
            Excel.addRows(excelvar, (QueryTable) q, startrow, startcolumn, insert, ds, insertColumnHeader);
        } else if (q instanceof Array) {
            Array a = (Array) q;
            // To get the first element.
            Object first = a.get(0);
            // If the first element is again an array, the array is taken as a list of rows.
            // Otherwise its values are added as rows through Excel.addRows.
            if (first instanceof Array) {
                int start = startrow;
                Iterator iter = a.iterator();
                int actualindex = 0;
                int sheetContaingRows = Excel.isSheetContaingRows(excelvar);
                while (iter.hasNext()) {
                    Object o = iter.next();
                    // Outer elements that are not arrays are skipped without error.
                    if (o instanceof Array) {
                        Array oArr = (Array) o;
                        Iterator iterator = oArr.iterator();
                        // Only two levels are accepted; an array nested inside a row is rejected
                        // before any row of it is written.
                        while (iterator.hasNext()) {
                            Object innerarr = iterator.next();
                            if (innerarr instanceof Array)
                                throw new Excel.InvalidDataException();
                        }
                        String[] s = (String[]) oArr.toArray(new String[oArr.size()]);
                        Integer[] lastdatatype = new Integer[oArr.size()];
                        if ((d != null) && (d.size() > actualindex)) {
                            // one datatype entry per row; rows beyond the list keep the last one
                            String datatype = (String) d.get(actualindex++);
                            Integer[] datatypes_identifier = Excel.getParsedDatatypes(datatype, oArr.size());
                            if (datatypes_identifier != null)
                                lastdatatype = datatypes_identifier;
                        }

                        // If the sheet already has content, the new rows follow it.
                        // Otherwise they start at the given row, or at 1 when none was given.
                        if (start == -1) {
                            start = 1;
                        }
                        // This overrides an explicit startrow. Example: a value of 5 puts the
                        // first new row at 7, and later rows at 8, 9 and so on.
                        if (sheetContaingRows > 0) {
                            start = sheetContaingRows + 2;// started from the next line.
                        }
                        Excel.addRow(excelvar, s, start, startcolumn, insert, lastdatatype);
                        start++;
                        // With -1 the test above fails from now on, so later rows just follow on
                        // from start.
                        sheetContaingRows = -1; // only the first row is placed after the existing content
                    }
                }
            } else {
                // In the flat case each value is handed to Excel.addRows, with datatypes sized to
                // the value count.
                if (d != null)
                    ds = (String[]) d.toArray(new String[a.size()]);
                String[] s = (String[]) a.toArray(new String[a.size()]);
                Excel.addRows(excelvar, s, startrow, startcolumn, insert, ds);
            }
        } else
            throw new Excel.InvalidInputException();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, true);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, int startrow, int startcol, boolean insert) {
        // No datatype given, so null is passed.
        SpreadSheetAddColumn(excelvar, s, startrow, startcol, insert, null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, int startrow, int startcol, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, startrow, startcol, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s) {
        // No datatype given, so null is passed.
        SpreadSheetAddColumn(excelvar, s, null);

    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public static class SpreadSheetReadException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;

        /**
         * Keeps the file name for the error report, with the I/O failure as the cause.
         */
        SpreadSheetReadException(String name, Throwable ex) {
            super(ex);
            this.name = name;
        }
    }
}
