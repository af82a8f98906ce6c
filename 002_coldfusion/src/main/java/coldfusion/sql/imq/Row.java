/*
 * Wraps one Object array of cells. A read past the end returns null, and a write past the end
 * widens the array, so a row can hold more cells than its table's column count.
 */
package coldfusion.sql.imq;

import java.io.Serializable;

/** One row of an in-memory query: its cells, by 0-based column. */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object[] data;

    public Row(int columnCount) {
        this(new Object[columnCount]);
    }

    public Row(Object[] data) {
        this.data = data;
    }

    public Object[] getRowData() {
        return data;
    }

    public Object getColumn(int i) {
        return i < data.length ? data[i] : null;
    }

    public void setColumn(int i, Object value) {
        if (i >= data.length) {
            // The array grows only to i + 1 cells. Writing column 5 of a 3-cell row gives 6 cells,
            // with cells 3 and 4 left null.
            Object[] wider = new Object[i + 1];
            System.arraycopy(data, 0, wider, 0, data.length);
            data = wider;
        }
        data[i] = value;
    }
}
