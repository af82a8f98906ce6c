/*
 * Delegates to the wrapped QueryTable, so it reads the live rows; getData turns each cell into
 * text through Cast._String.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;

/** A query read cell by cell as text, rows and columns numbered from 1 (the index tags). */
public class QueryVector {
    private final QueryTable query;

    public QueryVector(QueryTable query) {
        this.query = query;
    }

    /** The number (from 1) of the column of that name, 0 when there is none. */
    public int findColumn(String name) {
        return query.findColumn(name);
    }

    /** The cell as text; an empty cell is "". */
    public String getData(int row, int col) {
        Object value = query.getField(row, col);
        return value == null ? "" : Cast._String(value);
    }
}
