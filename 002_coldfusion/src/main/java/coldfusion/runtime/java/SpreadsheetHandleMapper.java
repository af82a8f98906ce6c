/*
 * Fills the inherited methodMapping with one entry per spreadsheet function. The key is the CFPage
 * function name. The value is the member name, formed by dropping the SpreadSheet prefix and
 * lower-casing the next letter. Putting the same key twice would keep only the last value, so each
 * function name appears once.
 */
package coldfusion.runtime.java;

/**
 * The member functions of spreadsheet objects (coldfusion.excel.ExcelInfo): each key is the CFPage function, each value
 * the member name it is called by, the function name without its "SpreadSheet" prefix
 * (SpreadSheetAddAutofilter is addAutofilter).
 */
public class SpreadsheetHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        methodMapping.put("SpreadSheetAddAutofilter", "addAutofilter");
        methodMapping.put("SpreadSheetAddColumn", "addColumn");
        methodMapping.put("SpreadSheetAddFreezePane", "addFreezePane");
        methodMapping.put("SpreadSheetAddImage", "addImage");
        methodMapping.put("SpreadSheetAddInfo", "addInfo");
        methodMapping.put("SpreadSheetAddPagebreaks", "addPagebreaks");
        methodMapping.put("SpreadSheetAddRow", "addRow");
        methodMapping.put("SpreadSheetAddRows", "addRows");
        methodMapping.put("SpreadSheetAddSplitPane", "addSplitPane");
        methodMapping.put("SpreadSheetCreateSheet", "createSheet");
        methodMapping.put("SpreadSheetDeleteColumn", "deleteColumn");
        methodMapping.put("SpreadSheetDeleteColumns", "deleteColumns");
        methodMapping.put("SpreadSheetDeleteRow", "deleteRow");
        methodMapping.put("SpreadSheetDeleteRows", "deleteRows");
        methodMapping.put("SpreadSheetFormatCell", "formatCell");
        methodMapping.put("SpreadSheetFormatCellRange", "formatCellRange");
        methodMapping.put("SpreadSheetFormatColumn", "formatColumn");
        methodMapping.put("SpreadSheetFormatColumns", "formatColumns");
        methodMapping.put("SpreadSheetFormatRow", "formatRow");
        methodMapping.put("SpreadSheetFormatRows", "formatRows");
        methodMapping.put("SpreadSheetGetCellComment", "getCellComment");
        methodMapping.put("SpreadSheetGetCellFormula", "getCellFormula");
        methodMapping.put("SpreadSheetGetCellValue", "getCellValue");
        // SpreadSheetInfo has only Info after the prefix, which gives the member name info.
        methodMapping.put("SpreadSheetInfo", "info");
        methodMapping.put("SpreadSheetMergeCells", "mergeCells");
        methodMapping.put("SpreadSheetReadBinary", "readBinary");
        methodMapping.put("SpreadSheetRemoveSheet", "removeSheet");
        methodMapping.put("SpreadSheetSetActiveSheet", "setActiveSheet");
        // SetActiveSheet and SetActiveSheetNumber are separate keys with separate member names,
        // one taking a sheet and one taking its number.
        methodMapping.put("SpreadSheetSetActiveSheetNumber", "setActiveSheetNumber");
        methodMapping.put("SpreadSheetSetCellComment", "setCellComment");
        methodMapping.put("SpreadSheetSetCellFormula", "setCellFormula");
        methodMapping.put("SpreadSheetSetCellValue", "setCellValue");
        methodMapping.put("SpreadSheetSetColumnWidth", "setColumnWidth");
        methodMapping.put("SpreadSheetSetFooter", "setFooter");
        methodMapping.put("SpreadSheetSetHeader", "setHeader");
        methodMapping.put("SpreadSheetSetRowHeight", "setRowHeight");
        methodMapping.put("SpreadSheetShiftColumns", "shiftColumns");
        methodMapping.put("SpreadSheetShiftRows", "shiftRows");
        methodMapping.put("SpreadSheetWrite", "write");
        // This key is spelled Spreadsheet, with a lower-case s, unlike the keys above; its value
        // follows the same rule.
        methodMapping.put("SpreadsheetGetColumnCount", "getColumnCount");
    }
}
