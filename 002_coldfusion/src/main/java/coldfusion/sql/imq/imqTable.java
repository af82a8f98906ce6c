/*
 * Adds to Table a lookup that copies one named column out of every row, plus a memory tracker. The
 * tracker field is transient, so it is dropped when the table is serialized.
 */
package coldfusion.sql.imq;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.sql.Table;

import java.util.List;
import java.util.Vector;

/** A table held in memory, that queries of queries read by column. */
public class imqTable extends Table {
    private static final long serialVersionUID = 1L;
    private transient MemoryTrackerProxy memoryTrackerProxy;

    public imqTable() {
        super();
    }

    public imqTable(int rowCount, int colCount) {
        super(rowCount, colCount);
    }

    /** The cells of the named column (matched without regard to case) in row order, or null. */
    public List getColumn(String name) {
        for (int c = 0; c < col_count; c++) {
            // The first matching name wins and null names are skipped. If no name matches, the
            // method returns null, not an empty list.
            if (col_names[c] != null && col_names[c].equalsIgnoreCase(name)) {
                Vector column = new Vector(row_count);
                // Cells are read through Row.getColumn, so a row shorter than the column index
                // gives null instead of throwing.
                for (int r = 0; r < row_count; r++) column.add(getRow(r).getColumn(c));
                return column;
            }
        }
        return null;
    }

    /** The memory tracker of a cached result, set while the server monitor measures memory. */
    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return memoryTrackerProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy memoryTrackerProxy) {
        this.memoryTrackerProxy = memoryTrackerProxy;
    }
}
