/*
 * Implements the query built-ins over two row stores: QueryTable, with the Table and imqTable
 * types it reads, and the cfx Query interface. The callback functions turn each 1-based row into a
 * Struct through QueryGetRow. Each, map, reduce and filter call the function through
 * CFPage._invokeUDF against the current page taken from FusionContext, and wrap any failure in
 * RuntimeWrapper; sort hands the rows to a comparator. The mutators check column names with
 * validateColumnName and 1-based row and column bounds before writing. Adding a row from a struct
 * or list first appends a blank row and then fills it through QuerySetCell.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.sql.Parameter;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.sql.imq.rttExpr;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RuntimeWrapper;

import com.allaire.cfx.Query;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Query functions: creating queries, adding rows and columns, setting
 * cells and iterating, mapping, reducing, sorting and filtering rows.
 */
public final class QueryFunction {
  /**
   * Key under which QueryConvertForGrid stores the source query's full row count.
   */
  public static final String TOTAL_ROW_COUNT = "TOTALROWCOUNT";
  /**
   * Key under which QueryConvertForGrid stores the one-page query it builds.
   */
  public static final String QUERY = "QUERY";
  
  public static boolean IsQuery(Object q) {
    return q instanceof Query || q instanceof QueryTable;
  }

  /**
   * StringTokenizer drops empty tokens and each name is trimmed, so "a, b,,c" gives the three
   * columns a, b and c in a query with zero rows.
   */
  public static QueryTable QueryNew(String collist) {
      String[] names  = tokenize(collist, ",");
      validateColumnNames(names);
      return new QueryTable(0, names);
  }

  /**
   * The row count is read again on every pass, so the closure sees rows 1 through the current
   * count. Rows are read through QueryGetRow, which accepts only a QueryTable. Each call gets the
   * row struct, its 1-based number and the query itself.
   */
  public static void QueryEach(Object queryObj, UDFMethod closureFunc) {
    if (!(queryObj instanceof Table)) {
      throw new QueryTypeException(queryObj);
    }
    
    FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
   
    Table query = (Table) queryObj;
    
    for (int i = 1; i <= query.getRowCount(); i++) {
      
      
      Struct rowData = QueryGetRow(query, i);
      
      // Any Throwable from the closure, checked or not, leaves the loop wrapped in RuntimeWrapper,
      // and later rows are not visited.
      try {
        CFPage._invokeUDF(closureFunc,
            closureFunc.getName(),
            cfpage, 
            new Object[] {rowData, i, query});
      } catch (Throwable throwable) {
        throw new RuntimeWrapper(throwable);
      }
      
    }
   
  }

  /**
   * With no result query, the new query takes the source query's metadata and column names.
   */
  public static Object QueryMap(Object queryObj, UDFMethod mapFunc) {
    return QueryMap(queryObj, mapFunc, null);
  }

  /**
   * Builds a new QueryTable and leaves the source unchanged. The callback must return a Struct
   * whose keys all name columns of the result layout, matched without regard to case. Keys it
   * omits leave that cell null. For example, with columns [id, name] a return of {NAME: "x"}
   * becomes the row [null, "x"]. A key that names no column, or a return value that is not a
   * Struct, fails inside the try block and reaches the caller wrapped in RuntimeWrapper.
   */
  public static Object QueryMap(Object queryObj, UDFMethod mapFunc, Object resQueryObj) {
    if (!(queryObj instanceof Table)) {
      throw new QueryTypeException(queryObj);
    }
    if (resQueryObj != null && !(resQueryObj instanceof Table)) {
      throw new QueryTypeException(resQueryObj);
    }

    FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

    Table query = (Table) queryObj;
    Table resQuery = (Table) resQueryObj;
    // Without a result query the result has the source query's columns
    if (resQuery == null) {
      resQuery = query;
    }

    Vector row_List = new Vector<>(1);
    QueryTable dupQuery = new QueryTable(query.getRowCount());
    // Metadata, column count and names all come from the same table, so the copy keeps one
    // consistent column layout.
    dupQuery.setMeta(resQuery.getMeta());
    dupQuery.setCol_count(resQuery.getCol_count());
    dupQuery.setColumnNames(resQuery.getColumnNames());

    String[] columns = resQuery.getColumnNames();
    // Case-insensitive map from column name to its zero-based slot in the row array built for each
    // callback result.
    Map<String, Integer> columnNamesIndexesMap = new CaseInsensitiveMap();
    for (int j = 0; j < columns.length; j++) {
      columnNamesIndexesMap.put(columns[j], j);
    }

    for (int i = 1; i <= query.getRowCount(); i++) {
      Struct rowData = QueryGetRow(query, i);
      try {
        Object retVal = CFPage._invokeUDF(mapFunc,
            mapFunc.getName(),
            cfpage,
            new Object[] {rowData, i, query});
        Object[] rowValues = new Object[columns.length];
        Iterator iter = ((Struct) retVal).entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry e = (Map.Entry) iter.next();
          String keyname = (String) e.getKey();
          if (!columnNamesIndexesMap.containsKey(keyname)) {
            throw new NoColumnInQueryException(keyname);
          }
          rowValues[columnNamesIndexesMap.get(keyname).intValue()] = e.getValue();
        }
        row_List.add(new Row(rowValues));
      } catch (Throwable throwable) {
        throw new RuntimeWrapper(throwable);
      }
    }
    // The collected rows replace the rows of the new table in one call, in the same order as the
    // source.
    dupQuery.setRowVector(row_List);
    return dupQuery;
  }

  /**
   * The accumulator is passed as the first argument and replaced by each call's return value. An
   * empty query returns initialValue unchanged, and the result is not limited to any type.
   */
  public static Object QueryReduce(Object queryObj, UDFMethod reduceFunc, Object initialValue) {
    if (!(queryObj instanceof Table)) {
      throw new QueryTypeException(queryObj);
    }

    FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

    Table query = (Table) queryObj;
    Object result = initialValue;

    for (int i = 1; i <= query.getRowCount(); i++) {
      Struct rowData = QueryGetRow(query, i);
      try {
        result = CFPage._invokeUDF(reduceFunc,
            reduceFunc.getName(),
            cfpage,
            new Object[] {result, rowData, i, query});
      } catch (Throwable throwable) {
        throw new RuntimeWrapper(throwable);
      }
    }
    return result;
  }

  /**
   * Sorts the given query in place and returns true. Every row is first turned into a struct for
   * the comparator, and each sorted struct is then mapped back to its original Row object. The
   * table therefore keeps the same Row instances in a new order. Exceptions from the comparator
   * are not wrapped here.
   */
  public static boolean QuerySort(Object queryObj, UDFMethod sortFunc) {
    if (!(queryObj instanceof Table)) {
      throw new QueryTypeException(queryObj);
    }

    Table query = (Table) queryObj;
    Vector<Struct> rowList = new Vector<>(query.getRowCount());
    Vector<Row> sortedRowList = new Vector<>(query.getRowCount());
    // Maps each row struct handed to the comparator back to its underlying row (by identity: rows may be alike)
    Map<Struct, Row> rowIndexes = new java.util.IdentityHashMap<>();

    for (int i = 1; i <= query.getRowCount(); i++) {
      Struct rowData = QueryGetRow(query, i);
      rowList.add(rowData);
      // Row numbers in QueryGetRow are 1-based, while getRow takes a 0-based index, hence i - 1.
      rowIndexes.put(rowData, query.getRow(i - 1));
    }

    // Collections.sort is stable, so rows the function ranks as equal keep their original relative
    // order.
    Collections.sort(rowList, new ArrayUtil.FunctionBasedComparator(sortFunc));

    Iterator<Struct> iter = rowList.iterator();
    while (iter.hasNext()) {
      Struct rowData = iter.next();
      sortedRowList.add(rowIndexes.get(rowData));
    }
    query.setRowVector(sortedRowList);
    return true;
  }

  /**
   * Returns an Array of row structs, not a query, and leaves the source unchanged. A row is kept
   * when the callback's result converts to true through Cast._boolean.
   */
  public static Array QueryFilter(Object queryObj, UDFMethod filterFunc) {
    if (!(queryObj instanceof Table)) {
      throw new QueryTypeException(queryObj);
    }

    FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

    Table query = (Table) queryObj;
    Array row_List = new Array(1);

    for (int i = 1; i <= query.getRowCount(); i++) {
      Struct rowData = QueryGetRow(query, i);
      try {
        Object[] args = {rowData, i, query};
        Object retVal = CFPage._invokeUDF(filterFunc, filterFunc.getName(), cfpage, args);
        if (retVal == null) {
          throw new InvalidReturnTypeForQueryFilterException();
        }
        if (Cast._boolean(retVal)) {
          row_List.add(rowData);
        }
      } catch (Cast.BooleanConversionException ex) {
        throw new InvalidReturnTypeForQueryFilterException();
      } catch (Cast.BooleanStringConversionException ex) {
        throw new InvalidReturnTypeForQueryFilterException();
      } catch (Throwable throwable) {
        throw new RuntimeWrapper(throwable);
      }
    }
    return row_List;
  }
  
  /**
   * Raised by QueryAddColumn when an Array argument is not one-dimensional; size holds the
   * dimension as text.
   */
  public static class ArrayDimensionException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String size;
    public ArrayDimensionException(int s) {
      size = "" + s;
    }
  }
  
  /**
   * Raised by QueryAddRow when the row argument is neither a List nor a Struct.
   */
  public static class QueryRowTypeException extends ExpressionException {
    public QueryRowTypeException() {
    }

    private static final long serialVersionUID = 1L;
   }
   
  /**
   * Records the runtime class name of the value that was passed where a query was required.
   */
  public static class QueryTypeException extends ExpressionException {

    private static final long serialVersionUID = 1L;

    public String classname;
    public QueryTypeException(Object query) {
      classname = query.getClass().getName();
    }
  }

  /**
   * Raised when a column name or struct key matches no column of the query.
   */
  public static class NoColumnInQueryException extends ExpressionException {
    
    private static final long serialVersionUID = 1L;

    public String col_name;
    public NoColumnInQueryException(String col) {
      col_name = col;
    }
  }

  /**
   * Raised when QueryAddColumn is given a name the query already has.
   */
  public static class DuplicateColumnNameException extends ExpressionException {

    private static final long serialVersionUID = 1L;

    public String col_name;
    public DuplicateColumnNameException(String col) {
      col_name = col;
    }
  }

  /**
   * Row numbers are 1-based, so both zero and a value above the row count are out of bounds;
   * row_num holds the number as text.
   */
  public static class RowNumberOutOfBoundException extends ExpressionException {
    
    private static final long serialVersionUID = 1L;

    public String row_num;
    public RowNumberOutOfBoundException(int row) {
      row_num = ""+row;
    }
  }

  /**
   * Also records the name of the function that rejected the count or row number.
   */
  public static class NegativeRowNumberException extends ExpressionException {
    
    private static final long serialVersionUID = 1L;

    public String row_num;
    public String functionName;
    public NegativeRowNumberException(int row, String functionName) {
      row_num = ""+row;
      this.functionName = functionName;
    }
  }
  
  /**
   * Raised for a column index outside 1 through the column count. When a list row is too long, it
   * holds the first column past the end.
   */
  public static class ColumnNumberOutOfBoundException extends ExpressionException {

    private static final long serialVersionUID = 1L;

    public String col_num;
    public ColumnNumberOutOfBoundException(int col) {
      col_num = ""+col;
    }
  }

  /**
   * Raised by the struct and list row helpers when a cell write reports failure.
   */
  public static class AddRowFailedException extends ExpressionException {}

  /**
   * Raised by QueryFilter when the callback returns null or a value that cannot be read as a
   * boolean.
   */
  public static class InvalidReturnTypeForQueryFilterException extends ApplicationException {}

  /**
   * Raised by the two-argument QueryNew when the number of names and the number of types differ
   * after tokenizing.
   */
  public static class QueryNewException extends ExpressionException {

    private static final long serialVersionUID = 1L;

    public int colNameSize;
    public int colTypeSize;
    public QueryNewException(int colNameSize, int colTypeSize) {
      this.colNameSize = colNameSize;
      this.colTypeSize = colTypeSize;
    }
  }

  /**
   * Raised by isValidColumnType, holding the type name in the caller's spelling.
   */
  public static class QueryColumnTypeException extends ExpressionException {
    
    private static final long serialVersionUID = 1L;

    public String col_type;

    public QueryColumnTypeException(String coltype) {
      col_type = coltype;
    }
  }

  /**
   * Raised by validateColumnName, holding the whole rejected name.
   */
  public static class QueryColumnNameException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String col_name;

    public QueryColumnNameException(String col) {
      col_name = col;
    }
  }
  
  public static class QueryModificationException extends ExpressionException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * This method is used internally by various Query functions
   */
  public static Struct QueryGetRow(Object q, int rowNum) {
    // rowNum is 1-based, so zero and negative values are rejected before the type of q is even
    // checked.
    if (rowNum <= 0) {
      throw new NegativeRowNumberException(rowNum, "QueryGetRow");
    }
    if (q instanceof QueryTable) {
      QueryTable query = (QueryTable) q;
      Struct rowData = new Struct();
      ResultSetMetaData meta = null;
      try {
        // If the metadata cannot be wrapped, meta stays null and the CLOB conversion below is
        // skipped for every column.
        meta = new QueryTableMetaData(query.getMetaData());
      } catch(Exception e) {} 
      int count = query.getRowCount();
      if (rowNum > count) {
        throw new RowNumberOutOfBoundException(rowNum);
      }
      
      Row row = query.getRow(rowNum - 1);
      
      // A null row yields an empty struct, not one with blank values.
      if (row != null) {
        Object[] data = row.getRowData();
        String[] columns = query.getColumnNames();
        
        for (int i = 0; i < columns.length; i++) {
          Object columnVal = data[i];
          try {
            // Null cells are shown to callers as empty strings, so callbacks cannot tell a null
            // from an empty string.
            if (columnVal == null) {
            	columnVal = "";
            } else if (meta != null && meta.getColumnType(i + 1) == Types.CLOB) {
                columnVal = new String((char[]) columnVal);
            }
          } catch(SQLException e) {}
          
          rowData.put(columns[i], columnVal);
        }
      }
      
      return rowData;
    } else {
      throw new QueryTypeException(q);
    }
  }

  /**
   * Empty tokens are skipped, so the array length equals the number of non-empty pieces. Each
   * piece is trimmed, which means a piece of only spaces becomes an empty string.
   */
  private static String[] tokenize(String str, String delim) {
    StringTokenizer t = new StringTokenizer(str, delim);
    String[] tokens = new String[t.countTokens()];

    int k=0;

    while(t.hasMoreTokens()) 
      tokens[k++] = t.nextToken().trim();

    return tokens;
  }
  
  /**
   * Stops at the first bad name, because validateColumnName throws instead of returning a flag.
   */
  private static void validateColumnNames(String[] colNames) {
      for (int i = 0; i < colNames.length; i++) {
          validateColumnName(colNames[i]);
      }
  }
  /**
   * Converts the type names position by position into the integer codes from isValidColumnType.
   * The first unsupported name throws QueryColumnTypeException.
   */
  private static int[] validateColumnTypes(String[] colTypeNames) {
      int[] sqlColTypes = new int[colTypeNames.length];
      for (int i = 0; i < colTypeNames.length; i++) {
          sqlColTypes[i] = isValidColumnType(colTypeNames[i]);
      }
      return sqlColTypes;
  }
  
  /**
   * Names and types are paired by position. Each type name is then replaced by the name rttExpr
   * gives for its code, so the table stores a canonical spelling whatever case the caller used.
   */
  public static QueryTable QueryNew(String colnames, String coltypes) {
    String[] colNames = tokenize(colnames, ",");
    // And Column Types
    String[] colTypes = tokenize(coltypes, ",");

    if (colNames.length != colTypes.length) {
      throw new QueryNewException(colNames.length, colTypes.length);
    }

    validateColumnNames(colNames);
    int[] sqlColTypes = validateColumnTypes(colTypes);
    
    for (int i  = 0; i < colTypes.length; i++)
      colTypes[i] = rttExpr.getSqlTypeName(sqlColTypes[i]);
    return new QueryTable(0, colNames, colTypes, sqlColTypes);
  }

  /**
   * Passes a null column type to the four-argument overload.
   */
  public static int QueryAddColumn(Object query, String columnName, List elements) throws ArrayDimensionException, QueryTypeException, QueryColumnNameException, DuplicateColumnNameException {
    return QueryAddColumn(query, columnName, null, elements);
  }
  
  /**
   * Only an Array is checked for dimension, so any other List is accepted as it is. The elements
   * are copied into a new Vector before being handed to the table. The return value is the new
   * column's number.
   */
  public static int QueryAddColumn(Object query, String columnName, String columnType, List elements) throws ArrayDimensionException, QueryTypeException, QueryColumnNameException, DuplicateColumnNameException {
    if (elements instanceof Array) {
      int d = ((Array) elements).getDimension();
      if (d != 1) {
        throw new ArrayDimensionException(d);
      }
    }
    
    if (query instanceof QueryTable) {
      QueryTable qt = (QueryTable) query;
      
      columnName = columnName.trim();
      validateColumnName(columnName);
      
      int col_num = qt.addColumn(columnName, columnType, new Vector(elements));
      
      // addColumn signals a name that is already present by returning 0, which becomes
      // DuplicateColumnNameException.
      if (col_num == 0) {
        throw new DuplicateColumnNameException(columnName);
      } else {
        return col_num;
      }
    } else {
      throw new QueryTypeException(query);
    }
  }
  
  public static int QueryAddRow(Object query) {
    return QueryAddRow(query, 1);
  }
  
  /**
   * n must be at least 1, so the loop for a cfx Query always runs and count ends as the value
   * returned by the last addRow. For a QueryTable, the rows are added in one call and the
   * metadata's column types are reset afterwards.
   */
  public static int QueryAddRow(Object query, int n) throws QueryTypeException, NegativeRowNumberException {
    if (n <= 0) {
      throw new NegativeRowNumberException(n, "QueryAddRow");
    }
    int count;
    if (query instanceof Query) {
      count = ((Query) query).getRowCount();
      for (int i = 0 ; i < n; i++) {
        count = ((Query) query).addRow();
      }
    } else if (query instanceof QueryTable) {
      QueryTable qt = (QueryTable) query;
      count = qt.addRows(n);
      ((QueryTableMetaData)qt.getMetaData()).resetTypes();
    } else {
      throw new QueryTypeException(query);
    }
    return count;
  }
  
  /**
   * Writes to the last row. On a query with no rows this passes row 0, which the four-argument
   * overload rejects as out of bounds.
   */
  public static boolean QuerySetCell(Object query, String column_name, Object value) throws QueryTypeException, NoColumnInQueryException, RowNumberOutOfBoundException, QueryColumnNameException {
    if (query instanceof QueryTable) {
      return QuerySetCell(query, column_name, value, ((QueryTable) query).getRowCount());
    } else if (query instanceof Query) {
      return QuerySetCell(query, column_name, value, ((Query) query).getRowCount());
    } else {
      throw new QueryTypeException(query);
    }
    
  }
  
  /**
   * A Struct adds one row filled by key. A List is read element by element: each nested Struct or
   * List adds its own row, while plain values share the row added when the first element is plain.
   * elementIndex is both the 1-based position and the target column, so [1, "a"] gives one row
   * with column 1 = 1 and column 2 = "a". [{a:1}, {a:2}] gives two rows. The List branch returns
   * the final row count.
   */
  public static int QueryAddRow(Object query, Object row) {
	  
	    if(!(query instanceof QueryTable) && !(query instanceof Query)){
	    	throw new QueryTypeException(query);
	    }
	    int rowCount = -1;
	  	
	  if(row instanceof List) {
	    int elementIndex = 0;
	    List tempRow = (List)row;
	    //Iterating as list
	    for (Object rowObj : tempRow) {
				elementIndex++;
				if(rowObj instanceof Struct){
					Struct rowStr = (Struct)rowObj;
					addStructInRow(query, rowStr);
				} else if(rowObj instanceof List){
					List rowStr = (List)rowObj;
					addListInRow(query, rowStr);
				} else {
					if(elementIndex == 1){
						rowCount = QueryAddRow(query, 1);
					}
					addSimpleValueInRow(query, rowObj, elementIndex, rowCount);
				}
	    }
	    if(query instanceof QueryTable){
	      return ((QueryTable)query).getRowCount();
	    } else if(query instanceof Query){
	      return ((Query)query).getRowCount();
	    } else {
	    	return -1;
	    }
	  } else if(row instanceof Struct) {
		  Struct rowStr = (Struct)row;
		  return addStructInRow(query, rowStr);
	  } else {
		  throw new QueryRowTypeException();
	  }
  }
  /**
   * The blank row is added before any cell is written, so an empty struct produces an empty row.
   * Each key is matched to a column by name through QuerySetCell.
   */
  private static int addStructInRow(Object query, Struct rowStr) {
	  int rowCount = QueryAddRow(query, 1);
	  if(rowStr.size() > 0) {
	    boolean added = true;
	    for (Object keyObj : rowStr.keySet()) {
				String key = (String)keyObj;	
			if(added){
							added = QuerySetCell(query, key, rowStr.get(key), rowCount);
	      } else {
					break;
	      }
			}
	    if(added){
					return rowCount;
	    } else {
			throw new AddRowFailedException();
	    }
		  } else {
			  return rowCount;
	  }
  }
  
  /**
   * Values go to columns 1, 2 and so on in list order, and a shorter list leaves the remaining
   * cells untouched. The row is appended before the length check.
   */
  private static int addListInRow(Object query, List rowStr) {
	  int rowCount = QueryAddRow(query, 1);
	  int colCount = -1;
	  if (query instanceof QueryTable) {
		  QueryTable q = (QueryTable)query;
		  colCount = q.getColumnCount();
		  } else if (query instanceof Query) {
			  Query q = (Query)query;
			  colCount = q.getColumns().length;
				} else {
					throw new QueryTypeException(query);
      }
	  // With 3 columns and a 4-element list, this throws ColumnNumberOutOfBoundException(4), the
	  // first column past the end.
	  if(colCount < rowStr.size()){
			throw new ColumnNumberOutOfBoundException(colCount+1);
  }
    if(rowStr.size() > 0) {
	    boolean added = true;
	    for(int i = 0; i < rowStr.size() && added; i++){
					added = QuerySetCell(query, i + 1, rowStr.get(i), rowCount);
	    }
	    if(added){
				return rowCount;
	    } else {
			throw new AddRowFailedException();
	    }
		  } else {
			  return rowCount;
	  }
  }
  
  /**
   * Writes one value at 1-based column colIndex of row rowCount and returns that row number
   * unchanged.
   */
  private static int addSimpleValueInRow(Object query, Object rowStr, int colIndex, int rowCount) {
	  QuerySetCell(query, colIndex, rowStr, rowCount);
	  return rowCount;
  }
  /**
   * The name is trimmed and validated before lookup. Rows are accepted only from 1 to the current
   * row count.
   */
  public static boolean QuerySetCell(Object query, String column_name, Object value, int row_number) throws QueryTypeException, NoColumnInQueryException, RowNumberOutOfBoundException, QueryColumnNameException {
    int col;
    int row;
    if (query instanceof QueryTable) {
      QueryTable q = (QueryTable) query;
      
      column_name = column_name.trim();
      validateColumnName(column_name);
      
      int index = q.findColumn(column_name);

      row = q.getRowCount();
      
      // QueryTable.findColumn returns a 1-based index, and 0 means the name is absent.
      if (index == 0) {
        throw new NoColumnInQueryException(column_name);
      } else if (row_number <= 0 || row_number > row) { 
        throw new RowNumberOutOfBoundException(row_number);
      }

      q.setField(row_number, index, value, true);
      
      return true;
      
    } else if (query instanceof Query) {
      Query q = (Query)query;
      
      column_name = column_name.trim();
      validateColumnName(column_name);
      
      col = q.getColumnIndex(column_name);
      row = q.getRowCount();
      
      // On the cfx Query interface an absent column is reported as -1, and every value is stored
      // in its toString form.
      if (col == -1) {
        throw new NoColumnInQueryException(column_name);
      } else if (row_number <=0 || row_number > row) { 
        throw new RowNumberOutOfBoundException(row_number);
      } 
   
      q.setData(row_number, col, value.toString());
      
      return true;

    } else {
      throw new QueryTypeException(query);
    }
  }

  /**
   * Numeric-column form used by the list and plain-value row helpers. For a QueryTable, col must
   * lie between 1 and getCol_count().
   */
  public static boolean QuerySetCell(Object query, int col, Object value, int row_number) throws QueryTypeException, NoColumnInQueryException, RowNumberOutOfBoundException, QueryColumnNameException {
    int row;
    int colCount;
    if (query instanceof QueryTable) {
      QueryTable q = (QueryTable) query;
      
      row = q.getRowCount();
      colCount = q.getCol_count();
      
      if (col <= 0 || col > colCount) {
        throw new ColumnNumberOutOfBoundException(col);
      } else if (row_number <= 0 || row_number > row) { 
        throw new RowNumberOutOfBoundException(row_number);
      }

      q.setField(row_number, col, value);

      return true;

    } else if (query instanceof Query) {
      Query q = (Query)query;
      
      row = q.getRowCount();
      colCount = (q.getColumns()).length;
      
      if (col == -1 || col > colCount) {
        throw new ColumnNumberOutOfBoundException(col);
      } else if (row_number <=0 || row_number > row) { 
        throw new RowNumberOutOfBoundException(row_number);
      } 
   
      q.setData(row_number, col, value.toString());

      return true;

    } else {
      throw new QueryTypeException(query);
    }
  }

  /**
   * pageNum is 1-based. For example, pageNum 3 and pageSize 10 give startRow 20 and endRow 30.
   * With 25 rows in the source, rowCount becomes 5 and source rows 20 to 24 (0-based) are copied.
   * A page past the end yields a query with no rows. The result struct holds the source's total
   * row count and the page query.
   */
  public static Struct QueryConvertForGrid(Object query, double pageNum, 
      double pageSize) {

    QueryTable trimmedQuery;
    int totalRowCount;
    int rowCount;

       // Calculate the row numbers to which colums belong
    int startRow = (int)((pageNum - 1.0) * pageSize);
    int endRow = (int)(startRow + pageSize);
   
    if (query instanceof Query) {

      // get the total row count
      totalRowCount = ((Query)query).getRowCount();

      // get column names
      String[] columns = ((Query)query).getColumns();

      // Adjust actual row count
      rowCount = Math.max(0, totalRowCount-startRow);
      // rowCount is capped at pageSize, so the new table has exactly as many rows as the copy loop
      // fills.
      if(rowCount > pageSize) {
        rowCount = (int) pageSize;
      }
 
      // The table is created with rowCount rows already present, which lets the loop fill them
      // through getRow without adding any.
      trimmedQuery = new QueryTable(rowCount, columns);

      int trimmedQueryRow = 0;

      for (int i = startRow; i < endRow && i < totalRowCount; i++) {
        Row row = trimmedQuery.getRow(trimmedQueryRow++);
        for (int j = 0; j < columns.length; j++) {
         Object value = ((Query)query).getData(i, j);
         row.setColumn(j, value);
        }
      }
 
    } else if (query instanceof imqTable) {

      // get the total row count
      totalRowCount =  ((imqTable)query).getRowCount();

      // get column names
      String[] columns = ((imqTable)query).getColumnNames();

      // Adjust actual row count
      rowCount = Math.max(0, totalRowCount-startRow);
      if(rowCount > pageSize) {
        rowCount = (int) pageSize;
      }
 
      trimmedQuery = new QueryTable(rowCount, columns);

      int trimmedQueryRow = 0;

      for (int i = startRow; i < endRow && i < totalRowCount; i++) {
        Row row = trimmedQuery.getRow(trimmedQueryRow++) ;
        for (int j = 0; j < columns.length; j++) {
         Object value = ((imqTable)query).getRow(i).getColumn(j);
         row.setColumn(j, value);
        }
      }
    } else {
      throw new QueryTypeException(query);
    }
    
    Struct s = new Struct();
    s.put(TOTAL_ROW_COUNT, new Integer(totalRowCount));
    s.put(QUERY, trimmedQuery);
    return s; 
    
  }

  /**
   * The first character must be a letter or underscore, and later ones may also be digits.
   * Character.isLetter accepts any Unicode letter. "_1" passes, while "1a" and "a-b" throw. An
   * empty string passes because the loop never runs. The name is returned unchanged.
   */
  private static String validateColumnName(String c) {

    int len = c.length();

    for (int i = 0; i < len; i++) {

      char ch = c.charAt(i);
      if (i == 0) {
        if (!Character.isLetter(ch) && ch != '_') {
          throw new QueryColumnNameException(c);
        }
      } else {

        if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_') {
          throw new QueryColumnNameException(c);
        }
      }
    }
    return c;
  }

  /**
  *
  * Helper method to check if an incoming data type is valid for the existing column 
  * type in the query object. If the data type is valid then the input value is mapped to
  * the corresponding Java type and returned, else an exception is thrown.
  * An empty string for a non-character column becomes null.
  *
  * @param query - Query Table Object.
  * @param columnIndex - Index of the Column Data Type to be validated.
  * @param value - Input data item that can coerce to an exclusive single data type, 
  *                string, number, date, time, null etc.
  */
   public static Object validateDataType(QueryTable query, int columnIndex, Object value){
       QueryTableMetaData metadata = (QueryTableMetaData) query.getMetaData();
       try{
           // Values pass through untouched unless the metadata exists and already knows this
           // column's type.
           if(metadata != null && metadata.isTypeKnown(columnIndex)){
               int sqlType = metadata.getColumnType(columnIndex);
               // The six character types are exempt, so an empty string stays an empty string only
               // in text columns.
               if( value != null && value instanceof String && value.equals("") &&
                   sqlType != Types.CHAR && sqlType != Types.VARCHAR && sqlType != Types.LONGVARCHAR &&
                   sqlType != Types.NCHAR && sqlType != Types.NVARCHAR && sqlType != Types.LONGNVARCHAR){
                   value = null;
               } else {
                   value = Parameter.getMappingValue(value, sqlType);
               }
           }
       }catch(Parameter.DataTypeMismatchException dtex){
           // A type mismatch reaches the caller, while an SQLException from the metadata is
           // ignored and the value is returned as it was.
           throw dtex;
       }catch(SQLException e){
       }        
       return value;
   }

   /**
    * Matching ignores case because the name is uppercased before lookup. For an unknown name, the
    * exception keeps the caller's original spelling.
    */
   public static int isValidColumnType(String type) {
      String Type = null;

      if (type != null) {
        Type = type.toUpperCase();
      }
      
      Integer itype = (Integer)rttExpr.supportedSqlTypes.get(Type);
      if (itype != null) {
        return itype.intValue();
      } else {
        throw new QueryColumnTypeException(type);
      }
   }
   
}
