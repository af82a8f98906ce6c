package coldfusion.sql;

import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.sql.imq.rttExpr;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.List;

/**
 * The CFML query: named columns (matched without regard to case) and rows of cells. The CFML
 * functions number rows and columns from 1 (getField, setField, findColumn); getRow takes a
 * 0-based index. A cursor (next, isLast) walks the rows once for output.
 */
public class QueryTable extends imqTable {
    private static final long serialVersionUID = 1L;

    private int currentRow;

    public QueryTable() {
        this(0, new String[0]);
    }

    /** rowCount empty rows; the columns are set by the caller. */
    public QueryTable(int rowCount) {
        super(rowCount, 0);
    }

    /** rowCount empty rows of columns without types. */
    public QueryTable(int rowCount, String[] columnNames) {
        super(rowCount, columnNames.length);
        col_names = columnNames.clone();
        meta = new QueryTableMetaData(columnNames);
    }

    /** rowCount empty rows of columns with their type names and JDBC types. */
    public QueryTable(int rowCount, String[] columnNames, String[] typeNames, int[] types) {
        super(rowCount, columnNames.length);
        col_names = columnNames.clone();
        meta = new QueryTableMetaData(columnNames, typeNames, types);
    }

    /**
     * rowCount empty rows of columns with cfsqltype names ("CF_SQL_VARCHAR", or the SQL type
     * name alone).
     */
    public QueryTable(int rowCount, String[] columnNames, String[] cfSqlTypes) {
        this(rowCount, columnNames, typeNames(cfSqlTypes), types(cfSqlTypes));
    }

    private static String[] typeNames(String[] cfSqlTypes) {
        String[] names = new String[cfSqlTypes.length];
        for (int i = 0; i < names.length; i++) names[i] = rttExpr.getSqlTypeName(types(cfSqlTypes)[i]);
        return names;
    }

    private static int[] types(String[] cfSqlTypes) {
        int[] types = new int[cfSqlTypes.length];
        for (int i = 0; i < types.length; i++) {
            String t = cfSqlTypes[i].trim().toUpperCase();
            if (t.startsWith("CF_SQL_")) t = t.substring("CF_SQL_".length());
            Integer code = (Integer) rttExpr.supportedSqlTypes.get(t);
            types[i] = code != null ? code.intValue() : Types.OTHER;
        }
        return types;
    }

    public int getColumnCount() {
        return col_count;
    }

    public String[] getColumnList() {
        return col_names;
    }

    public int getRecordCount() {
        return row_count;
    }

    /** The 1-based number of the column, or 0 when the query has none of that name. */
    public int findColumn(String name) {
        for (int i = 0; i < col_count; i++) {
            if (col_names[i] != null && col_names[i].equalsIgnoreCase(name)) return i + 1;
        }
        return 0;
    }

    public Object getField(int row, int col) {
        return getRow(row - 1).getColumn(col - 1);
    }

    public void setField(int row, int col, Object value) {
        getRow(row - 1).setColumn(col - 1, value);
    }

    /**
     * With validate, a value for a column of known type is first turned into that type's Java
     * value; an empty string in a column that does not hold text becomes null. A value that does
     * not fit throws Parameter.DataTypeMismatchException.
     */
    public void setField(int row, int col, Object value, boolean validate) {
        if (validate && meta != null && meta.isTypeKnown(col)) {
            int sqlType = meta.getColumnType(col);
            if ("".equals(value) && !isText(sqlType)) {
                value = null;
            } else {
                try {
                    value = Parameter.getMappingValue(value, sqlType);
                } catch (SQLException e) {
                    // the value is kept as it is
                }
            }
        }
        setField(row, col, value);
    }

    private static boolean isText(int sqlType) {
        return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR
                || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR || sqlType == Types.LONGNVARCHAR;
    }

    /** Appends n empty rows and returns the new row count. */
    public int addRows(int n) {
        rows.ensureCapacity(row_count + n);
        for (int i = 0; i < n; i++) {
            rows.add(new Row(col_count));
        }
        row_count += n;
        return row_count;
    }

    /**
     * Adds a column holding values in row order (rows are added when there are more values than
     * rows). A null type leaves the column's type unknown. Returns the new column's 1-based number,
     * or 0 when a column of that name exists.
     */
    public int addColumn(String name, String type, List values) {
        if (findColumn(name) != 0) return 0;
        int sqlType = Types.OTHER;
        if (type != null) {
            Integer t = (Integer) rttExpr.supportedSqlTypes.get(type.trim().toUpperCase());
            if (t != null) sqlType = t.intValue();
            type = rttExpr.getSqlTypeName(sqlType);
        }
        String[] names = new String[col_count + 1];
        System.arraycopy(col_names, 0, names, 0, col_count);
        names[col_count] = name;
        col_names = names;
        if (meta == null) meta = new QueryTableMetaData(new String[0]);
        meta.addColumn(name, type, sqlType);
        col_count++;
        if (values.size() > row_count) addRows(values.size() - row_count);
        for (int r = 0; r < row_count; r++) {
            getRow(r).setColumn(col_count - 1, r < values.size() ? values.get(r) : null);
        }
        return col_count;
    }

    // ---------------------------------------------------------------- cursor

    /** The cell of the named column in the row the cursor is on, or null. */
    public Object getObject(String columnName) {
        int col = findColumn(columnName);
        return col == 0 || currentRow >= row_count ? null : getRow(currentRow).getColumn(col - 1);
    }

    /** The 0-based index of the row the cursor is on. */
    public int getCurrentRow() {
        return currentRow;
    }

    /** Whether the cursor has passed every row. */
    public boolean isLast() {
        return currentRow >= row_count;
    }

    /** Moves the cursor to the next row; false once it has passed the last. */
    public boolean next() {
        if (currentRow < row_count) currentRow++;
        return currentRow < row_count;
    }

    /** Ends a walk over the rows: the cursor goes back to the first row. */
    public void close() {
        currentRow = 0;
    }

    /** Puts the cursor on the row of the given 0-based index (a query loop). */
    public void setCurrentRow(int row) {
        currentRow = row;
    }

    /**
     * The rows as a read-only java.sql.ResultSet, for code that reads one (cfchart's query): its
     * own cursor starts before the first row; next, findColumn (an unknown name throws), getString
     * and getObject (by number or name) and close work, anything else throws.
     */
    public ResultSet asResultSet() {
        int[] at = {0};
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
            switch (m.getName()) {
            case "next":
                at[0] = Math.min(at[0] + 1, row_count + 1);
                return at[0] <= row_count;
            case "close":
                return null;
            case "findColumn":
            case "getString":
            case "getObject":
                int col = a[0] instanceof String ? findColumn((String) a[0]) : (Integer) a[0];
                if (col < 1 || col > col_count) throw new SQLException("The query has no column " + a[0] + ".");
                if (m.getName().equals("findColumn")) return col;
                Object v = getField(at[0], col);
                return v != null && m.getName().equals("getString") ? coldfusion.runtime.Cast._String(v) : v;
            default:
                throw new SQLFeatureNotSupportedException(m.getName());
            }
        });
    }
}
