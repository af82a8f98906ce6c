package coldfusion.runtime;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.sql.QueryUtils;
import coldfusion.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class CFPage extends CfJspPage {

	// FUNCTIONS RELATED TO EXCEL MANIPULATION

	//Shift row
	public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from,int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		Excel.shiftRows(excelvar,from,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	public final void SpreadSheetShiftRows(ExcelInfo excelvar,
			int from) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		Excel.shiftRows(excelvar,from,1);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	public final void SpreadSheetShiftRows(ExcelInfo excelvar,int from, int to,int unit) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		Excel.shiftRows(excelvar,from,to,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	//Shift Colums
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar, from,1);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from, int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar, from ,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from, int to,int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar,from,to,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	//Adding Split Pane
	public final void SpreadSheetAddSplitPane(ExcelInfo info, int col,
			int row, int leftcol, int toprow) {
		SpreadSheetAddSplitPane(info, col, row, leftcol, toprow,"upper_left");
	}
	
	public final void SpreadSheetAddSplitPane(ExcelInfo info, int col,
			int row, int leftcol, int toprow, String position) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		Excel.addSplitPane(info, col, row, leftcol, toprow,position);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}
	
	//add Freeze Panes
	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar,
			int xpos, int ypos, int leftcol, int top) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		Excel.addFreezePane(excelvar, xpos, ypos, leftcol, top);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}

	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar,
			int xpos, int ypos) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		Excel.addFreezePane(excelvar, xpos, ypos, xpos, ypos);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}


	//Format Rows
	public final void SpreadSheetFormatRow(ExcelInfo excelvar,
			Struct format, int row) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRow");
		Excel.formatRow(excelvar, format, row);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRow");
	}

	public final void SpreadSheetFormatRows(ExcelInfo excelvar,
			Struct format, String row) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRows");
		Excel.formatRows(excelvar, format, row);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRows");
	}

	//Format Column
	public final void SpreadSheetFormatColumn(ExcelInfo excelvar,
			Struct format, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumn");
		Excel.formatColumn(excelvar, format, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumn");
	}

	public final void SpreadSheetFormatColumns(ExcelInfo excelvar,
			Struct format, String columns) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumns");
		Excel.formatColumns(excelvar, format, columns);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumns");
	}

	//Format Cell
	public final void SpreadSheetFormatCell(ExcelInfo excelvar,
			Struct format, int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCell");
		Excel.formatCell(excelvar, format, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCell");
	}

	//Format Cell Range
	public final void SpreadSheetFormatCellRange(ExcelInfo excelvar,
			Struct format, int startrow, int startcolumn, int endrow,
			int endcolumn) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCellRange");
		Excel.formatCellRange(excelvar, format, startrow, startcolumn,
				endrow, endcolumn);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCellRange");
	}

	//Get Cell Value RowNum,ColumnNum
	public final String SpreadSheetGetCellValue(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		String cellVal = Excel.getCellValue(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}

	//Set Cell Value RowNum,ColumnNum
	public final void SpreadSheetSetCellValue(ExcelInfo excelvar,
			String value, int row, int column) {
		SpreadSheetSetCellValue(excelvar, value, row, column,null);
	}

	public final void SpreadSheetSetCellValue(ExcelInfo excelvar,
			String value, int row, int column,String formatType) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellValue");
		Excel.setCellValue(excelvar, value, row, column,formatType);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellValue");
	}

	//Get Cell Comment RowNum,ColumnNum
	public final Struct SpreadSheetGetCellComment(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		Struct cellVal = Excel.getCellComment(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}
	
	//Get Cell Comment
	public final ArrayList<Struct> SpreadSheetGetCellComment(ExcelInfo excelvar) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		ArrayList<Struct> cellVal = Excel.getCellComment(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}

	//Set Cell Comment RowNum,ColumnNum
	public final void SpreadSheetSetCellComment(ExcelInfo excelvar, Struct commentStruct,int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellComment");
		(new Excel()).setCellComment(excelvar, commentStruct, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellComment");
	}

	//Get Cell formula RowNum,ColumnNum
	public final String SpreadSheetGetCellFormula(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
		String formula = (new Excel()).getCellFormula(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
		return formula;
	}

	//Get all Cell formulas
	public final ArrayList<Struct> SpreadSheetGetCellFormula(ExcelInfo excelvar) 
	{
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
		ArrayList<Struct> formulaStruct = (new Excel()).getCellFormula(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
		return formulaStruct;
	}

	//Set Formula RowNum,ColumnNum
	public final void SpreadSheetSetCellFormula(ExcelInfo excelvar, String formula, int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellFormula");
		(new Excel()).setCellFormula(excelvar, formula, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellFormula");
	}

	//Delete Row
	public final void SpreadSheetDeleteRow(ExcelInfo excelVar,int rowNum){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRow");
		(new Excel()).deleteRow(excelVar,rowNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRow");
	}
	
	//Delete Rows
	public final void SpreadSheetDeleteRows(ExcelInfo excelVar,String rowNumRange){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRows");
		(new Excel()).deleteRows(excelVar,rowNumRange);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRows");
	}
	
	//Delete Column
	public final void SpreadSheetDeleteColumn(ExcelInfo excelVar,int colNamncolNumOfCol){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumn");
		(new Excel()).deleteColumn(excelVar,colNamncolNumOfCol);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumn");
	}
	
	//Delete Columns
	public final void SpreadSheetDeleteColumns(ExcelInfo excelVar,String colNamncolNumRangeOfCol){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumns");
		(new Excel()).deleteColumns(excelVar,colNamncolNumRangeOfCol);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumns");
	}

	//Merge Cell
	public final void SpreadSheetMergeCells(ExcelInfo excelVar , int startRow, int endRow , int startCol , int endCol){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetMergeCells");
		(new Excel()).mergeCells(excelVar, startRow, endRow, startCol, endCol);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetMergeCells");
	}

	//Set Header
	public final void SpreadSheetSetHeader(ExcelInfo excelvar,
			String leftHeader, String centerHeader, String rightHeader) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetHeader");
		Excel.setHeader(excelvar, leftHeader, centerHeader, rightHeader);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetHeader");
	}

	//Set Footer
	public final void SpreadSheetSetFooter(ExcelInfo excelvar,
			String leftFooter, String centerFooter, String rightFooter) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetFooter");
		Excel.setFooter(excelvar, leftFooter, centerFooter, rightFooter);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetFooter");
	}

	//Add Image
	public final void SpreadSheetAddImage(ExcelInfo excelvar,
			String uuidFielPath, String anchor) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, uuidFielPath, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}

	public final void SpreadSheetAddImage(ExcelInfo excelvar,
			byte[] imageData, String imageType, String anchor) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, imageData, imageType, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}

	// Spreadsheet SetColumnWidth
	public final void SpreadSheetSetColumnWidth(ExcelInfo excelvar, int column,
			int width) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetColumnWidth");
		excelvar.addIgnoreColumnsForAutoResize(column);
		Excel.setColumnWidth(excelvar, column, width);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetColumnWidth");
	}

	// Spreadsheet set row height
	public final void SpreadSheetSetRowHeight(ExcelInfo excelvar, int rowNum,
			int height) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetRowHeight");
		Excel.setRowHeight(excelvar, rowNum, height);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetRowHeight");
	}

	public final int SpreadsheetGetColumnCount(ExcelInfo excelvar, Object sheet) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadsheetGetColumnCount");
		int columnCount = excelvar.getColumnCount(sheet);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadsheetGetColumnCount");
		return columnCount;
	}

	// returns the spreadsheet as a byte array
	public final byte[] SpreadSheetReadBinary(ExcelInfo excelvar) {
		return (Excel.readBinary(excelvar));
	}

	// Returns a javascript link that loads the url into the enclosing container, or the url itself outside one
	public final String AjaxLink(String url) {
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
		String containerId = htmlAssembler.getContainerId();
		if (containerId == null) {
			return url;
		}
		StringBuffer linkbuffer = new StringBuffer();
		linkbuffer.append("javascript:").append("ColdFusion.navigate(").append(HtmlAssembler.singleQuote(url))
				.append(',').append(" ").append(HtmlAssembler.singleQuote(containerId)).append(");");
		return linkbuffer.toString();
	}

	// Registers the function to run on page load and writes the script to the head
	public final void AjaxOnLoad(String functionName) {
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
		htmlAssembler.openScriptTag();
		htmlAssembler.setEventOnLoad(functionName, true);
		htmlAssembler.closeScriptTag();
		htmlAssembler.writeHead(pageContext.getOut());
	}

	public final void VerifyClient() {
		AjaxUtils.verifyClient();
	}

	//Converts a DotNet object to its CF form; other objects are returned as they are
	public static Object DotNetToCFType(Object obj){
		 
		if (obj instanceof JavaProxy){
			obj=((JavaProxy)obj).getObject();
		}
		if (!ServiceFactory.getDotNetService().isDotNetObject(obj)) {
			return obj;
		}
		/*
		 * Using this to set context loader. The only possible way one can
		 * get it is using obj's class loader.
		 */
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(
					obj.getClass().getClassLoader());
			return CFDotNetTranslator.dotnetToCF(obj);
		} finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
		}
	
	}
	
	//returns the serialized object in case if file path is not passed.
	public final byte[] ObjectSave(Object instance, String path) {
		FileUtils.verifyFile(path);
		String outputPath = Utils.getFileFullPath(path, pageContext, true);
		return  FileUtils.writeObjectToFile(outputPath, instance);
	}
	
	public final byte[] ObjectSave(Object instance) {
		return  FileUtils.writeObjectToFile(null, instance);
	}

	 public final Object ObjectLoad(Object object) throws IOException
	 {
		return FileUtils.loadInstance(object, pageContext);
	 }
	
	public final Object EntityNew(String entityName) {
		return ORMUtils.entityNew(entityName);
	}
	
	public final Object EntityNew(String entityName,Map properties) {
		return ORMUtils.entityNew(entityName,properties);
	}
	
	public final Object EntityNew(String entityName,Map properties, boolean ignoreUnknownProperties) {
		return ORMUtils.entityNew(entityName, properties, ignoreUnknownProperties);
	}
	
	public final Object EntityLoadByPK(String entityName, Object idValue) {
		return ORMUtils.entityLoadByPK(entityName, idValue);
	}
	
	public final List EntityLoad(String entityName) {
		return ORMUtils.entityLoad(entityName);
	}
	
	public final List EntityLoad(String entityName, Object filterCriteria) {
		return ORMUtils.entityLoad(entityName,filterCriteria);
	}
	
	public final Object EntityLoad(String entityName,Object filterCriteria,Object uniqueOrOrderBy) {
		return ORMUtils.entityLoad(entityName,filterCriteria,uniqueOrOrderBy);
	}
	
	public final List EntityLoad(String entityName,Map filter,String order,Map options) {
		return ORMUtils.entityLoad(entityName,filter,order,options);
	}
	
	public final List EntityLoadByExample(Object exampleEntity) {
		return ORMUtils.entityLoadByExample(exampleEntity);
	}
	
	public final Object EntityLoadByExample(Object exampleEntity,boolean unique) {
		return ORMUtils.entityLoadByExample(exampleEntity,unique);
	}
	
	public final Object EntityLoadByExample(Object exampleEntity,boolean unique, String matchOptions) {
	return ORMUtils.entityLoadByExample(exampleEntity,unique, matchOptions);
	}

	public final void EntityReload(Object entity) {
	  ORMUtils.entityReload(entity);
	}
	
	public final void EntitySave(Object entity) {
		ORMUtils.entitySave(entity,false);
	}
	
	public final void EntitySave(Object entity, boolean useTransactionMergeForDetached) {
		ORMUtils.entitySave(entity,useTransactionMergeForDetached);
	}
	
	public final void EntityDelete(Object entity) {
		ORMUtils.entityDelete(entity);
	}
	
	public final Object EntityMerge(Object entity) {
		return ORMUtils.entityMerge(entity);
	}
	
	public final QueryTable EntityToQuery(Object entity){
		return ORMUtils.entityToQuery(entity);
	}
	
	public final QueryTable EntityToQuery(Object entity,String relation){
		return ORMUtils.entityToQuery(entity,relation);
	}
	
	public final boolean ObjectEquals(Object intuitObject,Object basisObject) {
		if (intuitObject instanceof CFComparable) {
			return ((CFComparable)intuitObject).objectEquals(
				basisObject, new IdentityHashMap<>());
		}
	    return intuitObject.equals(basisObject);	
	}

	public final Object QueryExecute(String sql) {
		return QueryUtils.executeQuery(sql);
	}
	
	public final Object QueryExecute(String sql, Object params) {
		return QueryUtils.executeQuery(sql,params);
	}

	public final Object QueryExecute(String sql, Object params, Map options) {
		return QueryUtils.executeQuery(sql, params, options);
	}
	
	public final Object ORMExecuteQuery(String hql) {
		return ORMUtils.executeQuery(hql);
	}

	public final Object ORMExecuteQuery(String hql, Object params) {
		return ORMUtils.executeQuery(hql, params);
	}
	
	public final Object ORMExecuteQuery(String hql, Object params, Object unique) {
		return ORMUtils.executeQuery(hql, params, unique);
	}
	
	public final Object ORMExecuteQuery(String hql, Object params, boolean unique, Map options) {
		return ORMUtils.executeQuery(hql, params, unique, options);
	}
	
	public final void ORMEvictEntity(String entityName) {
		ORMUtils.evictEntity(entityName);
	}
	
	public final void ORMEvictEntity(String entityName, Object params) {
		ORMUtils.evictEntity(entityName, params);
	}
	
	public final void ORMEvictCollection(String entityName, String collection) {
		ORMUtils.evictCollection(entityName, collection);
	}
	
	public final void ORMEvictCollection(String entityName, String collection, Object params) {
		ORMUtils.evictCollection(entityName, collection, params);
	}

	public final void ORMEvictQueries() {
		ORMUtils.evictQueries();
	}
	
	public final void ORMEvictQueries(String cacheName) {
		ORMUtils.evictQueries(cacheName);
	}

	public final void ORMEvictQueries(String cacheName, String dataSource) {
		ORMUtils.evictQueries(cacheName,dataSource);
	}
	
	public final Object ORMGetSession() {
		return ORMUtils.getSession();
	}
	
	public final Object ORMGetSession(String dataSource) {
		return ORMUtils.getSession(dataSource);
	}
	
	public final void ORMCloseSession() {
		ORMUtils.closeSession();
	}
	
	public final void ORMCloseAllSessions() {
		ORMUtils.closeAllSessions();
	}
	
	public final void ORMCloseSession(String dataSource) {
		ORMUtils.closeSession(dataSource);
	}
	
	public final void ORMFlush() {
		ORMUtils.flushSession();
	}
	
	public final void ORMFlushAll() {
		ORMUtils.flushAllSessions();
	}
	
	public final void ORMFlush(String dataSource) {
		ORMUtils.flushSession(dataSource);
	}

	public final void ORMClearSession() {
		ORMUtils.clearSession();
	}
	
	public final void ORMClearSession(String dataSource) {
		ORMUtils.clearSession(dataSource);
	}
	
	public final Object ORMGetSessionFactory() {
		return ORMUtils.getSessionFactory();
	}
	
	public final Object ORMGetSessionFactory(String dataSource) {
		return ORMUtils.getSessionFactory(dataSource);
	}
	
	public final void ORMReload() {
		ORMUtils.reloadORM();
	}
	
	public final void ORMIndex() {
		ORMUtils.ORMIndex();
	}
	
	public final void ORMIndex(Object collectionOrCFC) {
		ORMUtils.ORMIndex(collectionOrCFC);
	}
	
	public final void ORMIndexPurge() {
		ORMUtils.ORMIndexPurge();
	}

	public final void ORMIndexPurge(String entityName) {
		ORMUtils.ORMIndexPurge(entityName);
	}
	
	public final Object ORMSearch(String query, String entityName) {
		return ORMUtils.ORMSearch(query, entityName);
	}
}
