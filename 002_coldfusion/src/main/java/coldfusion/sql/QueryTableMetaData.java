package coldfusion.sql;

import coldfusion.sql.imq.rttExpr;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a query: labels, JDBC types and type names, by 1-based column as JDBC counts.
 * A column made without a type (QueryNew with names only) has no known type until one is given.
 */
public class QueryTableMetaData implements ResultSetMetaData, Serializable {
    private static final long serialVersionUID = 1L;
    /** The type of a column whose type is not known. */
    private static final int UNKNOWN = Types.OTHER;

    protected int column_count;
    protected String[] column_label;
    protected int[] column_type;
    protected boolean[] column_case;
    protected String[] column_type_names;
    private boolean[] column_type_given;

    public QueryTableMetaData() {
        this(new String[0]);
    }

    /** Columns without types. */
    public QueryTableMetaData(String[] labels) {
        this(labels, null, null);
    }

    public QueryTableMetaData(String[] labels, String[] typeNames, int[] types) {
        column_count = labels.length;
        column_label = labels.clone();
        column_type = new int[column_count];
        column_type_names = new String[column_count];
        column_case = new boolean[column_count];
        column_type_given = new boolean[column_count];
        for (int i = 0; i < column_count; i++) {
            boolean given = types != null && i < types.length;
            column_type[i] = given ? types[i] : UNKNOWN;
            column_type_names[i] = given && typeNames != null && i < typeNames.length ? typeNames[i] : rttExpr.getSqlTypeName(column_type[i]);
            column_type_given[i] = given;
        }
    }

    /** A copy of any JDBC metadata. */
    public QueryTableMetaData(ResultSetMetaData other) throws SQLException {
        column_count = other.getColumnCount();
        column_label = new String[column_count];
        column_type = new int[column_count];
        column_type_names = new String[column_count];
        column_case = new boolean[column_count];
        column_type_given = new boolean[column_count];
        for (int i = 0; i < column_count; i++) {
            column_label[i] = other.getColumnLabel(i + 1);
            column_type[i] = other.getColumnType(i + 1);
            column_type_names[i] = other.getColumnTypeName(i + 1);
            column_case[i] = other.isCaseSensitive(i + 1);
            column_type_given[i] = !(other instanceof QueryTableMetaData) || ((QueryTableMetaData) other).isTypeKnown(i + 1);
        }
    }

    public String[] getColumnLabels() {
        return column_label;
    }

    /** Whether the column was given a type. */
    public boolean isTypeKnown(int column) {
        int i = column - 1;
        if (i < 0 || i >= column_count || column_type == null) return false;
        return column_type_given != null && i < column_type_given.length ? column_type_given[i] : column_type[i] != UNKNOWN;
    }

    /** Columns that were not given a type lose any type they were shown with. */
    public void resetTypes() {
        for (int i = 0; i < column_count; i++) {
            if (!isTypeKnown(i + 1)) {
                column_type[i] = UNKNOWN;
                column_type_names[i] = rttExpr.getSqlTypeName(UNKNOWN);
            }
        }
    }

    /** Adds a column at the end; a null typeName leaves its type unknown. */
    public void addColumn(String label, String typeName, int type) {
        int n = column_count + 1;
        column_label = grow(column_label, n, label);
        column_type_names = grow(column_type_names, n, typeName != null ? typeName : rttExpr.getSqlTypeName(UNKNOWN));
        int[] types = new int[n];
        System.arraycopy(column_type, 0, types, 0, column_count);
        types[column_count] = typeName != null ? type : UNKNOWN;
        column_type = types;
        boolean[] cases = new boolean[n];
        System.arraycopy(column_case, 0, cases, 0, column_count);
        column_case = cases;
        boolean[] given = new boolean[n];
        for (int i = 0; i < column_count; i++) given[i] = isTypeKnown(i + 1);
        given[column_count] = typeName != null;
        column_type_given = given;
        column_count = n;
    }

    private static String[] grow(String[] a, int n, String last) {
        String[] b = new String[n];
        System.arraycopy(a, 0, b, 0, n - 1);
        b[n - 1] = last;
        return b;
    }

    public int getColumnCount() {
        return column_count;
    }

    public String getColumnLabel(int column) {
        return column_label[column - 1];
    }

    public String getColumnName(int column) {
        return column_label[column - 1];
    }

    public int getColumnType(int column) {
        return column_type[column - 1];
    }

    public String getColumnTypeName(int column) {
        return column_type_names[column - 1];
    }

    public boolean isCaseSensitive(int column) {
        return column_case[column - 1];
    }

    public boolean isAutoIncrement(int column) {
        return false;
    }

    public boolean isSearchable(int column) {
        return true;
    }

    public boolean isCurrency(int column) {
        return false;
    }

    public int isNullable(int column) {
        return columnNullable;
    }

    public boolean isSigned(int column) {
        switch (getColumnType(column)) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public int getColumnDisplaySize(int column) {
        return 0;
    }

    public String getSchemaName(int column) {
        return "";
    }

    public int getPrecision(int column) {
        return 0;
    }

    public int getScale(int column) {
        return 0;
    }

    public String getTableName(int column) {
        return "";
    }

    public String getCatalogName(int column) {
        return "";
    }

    public boolean isReadOnly(int column) {
        return false;
    }

    public boolean isWritable(int column) {
        return true;
    }

    public boolean isDefinitelyWritable(int column) {
        return true;
    }

    public String getColumnClassName(int column) {
        return Object.class.getName();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
