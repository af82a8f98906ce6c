/*
 * Holds the rows of a query as a Vector of Row objects, together with the column count, the column
 * names and the result metadata. The constructor, addRow and setRowVector keep row_count equal to
 * the number of rows. col_count and col_names are set separately from the rows.
 */
package coldfusion.sql;

import coldfusion.sql.imq.Row;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.util.Vector;

/**
 * A table of rows with named columns: the base of every CFML query. Rows are numbered from 0
 * here; the CFML functions count from 1.
 */
public class Table implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Row objects in 0-based order. setRowVector replaces this field with the caller's own Vector
     * by assignment, so later changes to that Vector show here.
     */
    protected Vector rows;
    /**
     * Equals rows.size() whenever rows change through this class. getRowCount reads this field
     * rather than the Vector.
     */
    protected int row_count;
    protected int col_count;
    protected String[] col_names;
    protected QueryTableMetaData meta;

    public Table() {
        this(0, 0);
    }

    /** rowCount empty rows of colCount columns. */
    public Table(int rowCount, int colCount) {
        col_count = colCount;
        col_names = new String[colCount];
        // The starting capacity is never below 10: Table() reserves room for ten rows, and
        // Table(25, 4) reserves room for 25.
        rows = new Vector(Math.max(rowCount, 10));
        for (int i = 0; i < rowCount; i++) {
            rows.add(new Row(colCount));
        }
        row_count = rowCount;
    }

    public int getRowCount() {
        return row_count;
    }

    public Row getRow(int i) {
        return (Row) rows.get(i);
    }

    public void setRowVector(Vector rows) {
        this.rows = rows;
        this.row_count = rows.size();
    }

    public String[] getColumnNames() {
        return col_names;
    }

    public void setColumnNames(String[] names) {
        col_names = names;
    }

    public int getCol_count() {
        return col_count;
    }

    public void setCol_count(int count) {
        col_count = count;
    }

    public QueryTableMetaData getMeta() {
        return meta;
    }

    public void setMeta(QueryTableMetaData meta) {
        this.meta = meta;
    }

    /**
     * Returns the same object as getMeta, typed as JDBC metadata, which means QueryTableMetaData
     * is a ResultSetMetaData. It is null until setMeta is called.
     */
    public ResultSetMetaData getMetaData() {
        return meta;
    }

    /** Room for n rows, so that addRow does not grow the row list one by one. */
    public void ensureCapacity(int n) {
        rows.ensureCapacity(n);
    }

    /** Appends a row and returns the new row count. */
    public int addRow(Object[] data) {
        rows.add(new Row(data));
        // Pre-increment returns the count that includes the new row. On an empty table the first
        // call returns 1, which is also the 1-based CFML number of that row.
        return ++row_count;
    }
}
