/*
 * Declares a table of string cells for CFX tags: find a column by name, grow the table row by row
 * with addRow, then fill cells with setData.
 */
package com.allaire.cfx;

/**
 * A query as a CFX custom tag sees it: named columns, rows added one at a time, and cells
 * read and written by 1-based row and column.
 */
public interface Query {
    String[] getColumns();

    /** The 1-based index of the column, or -1 when the query has no such column. */
    int getColumnIndex(String name);

    int getRowCount();

    /** Adds an empty row and returns its number, which is also the new row count. */
    int addRow();

    String getData(int row, int col);

    void setData(int row, int col, String value);
}
