/*
 * Supplies a table to the WDDX writer: row and column counts, column names, a type name and lookup
 * of each cell.
 */
package coldfusion.wddx;

/**
 * A table that WDDX writes as a recordset: columns by name, rows and columns counted from 1.
 */
public interface RecordSet {
    int getRowCount();

    int getColumnCount();

    String[] getColumnNames();

    String getRecordsetType();

    Object getField(int row, int column) throws RecordSetException;
}
