/*
 * Checks QueryTable as a grid of typed cells addressed by 1-based row and column, where text
 * written with conversion on is turned into the column's declared type. It also checks columns
 * added later, which grow the row count to fit their values, the row cursor used by getObject,
 * next and isLast, and the map view that Cast._Map gives a query.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Cast;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Queries: typed columns, cells by 1-based row and column, added columns and the row cursor. */
class QueryTableTest {

    /**
     * Builds a query with no rows whose names, type names and java.sql.Types codes are parallel
     * arrays, so index i of each describes column i+1.
     */
    private static QueryTable query() {
        return new QueryTable(0, new String[] {"id", "name"}, new String[] {"INTEGER", "VARCHAR"},
                new int[] {Types.INTEGER, Types.VARCHAR});
    }

    @Test
    void typedCells() {
        QueryTable q = query();
        assertEquals(2, q.addRows(2));
        // findColumn ignores case, so "ID" resolves to column 1. With the last argument true, the
        // text "5" is converted for the INTEGER column, and getField returns the number 5 rather
        // than the string.
        q.setField(1, q.findColumn("ID"), "5", true);
        assertEquals(5, q.getField(1, 1));
        // An empty string becomes null in the INTEGER column but stays "" in the VARCHAR column.
        q.setField(2, 1, "", true);
        assertNull(q.getField(2, 1));
        q.setField(2, 2, "", true);
        assertEquals("", q.getField(2, 2));
        // Text that cannot be read as an integer is refused with DataTypeMismatchException instead
        // of being stored.
        assertThrows(Parameter.DataTypeMismatchException.class, () -> q.setField(1, 1, "abc", true));
        // An unknown name gives 0 rather than an exception, and 0 is never a valid column because
        // columns are 1-based.
        assertEquals(0, q.findColumn("missing"));
        assertTrue(q.getMeta().isTypeKnown(1));
    }

    @Test
    void addedColumnsAndCursor() {
        QueryTable q = query();
        q.addRows(1);
        q.setField(1, 2, "a");
        // addColumn returns the new column's index, 3. Its two values grow the table from one row
        // to two. A second add whose name differs only in case returns 0 and changes nothing.
        assertEquals(3, q.addColumn("score", null, Arrays.asList(1, 2)));
        assertEquals(0, q.addColumn("SCORE", null, Arrays.asList()));
        assertEquals(2, q.getRecordCount());
        // A column added with a null type reports its type as unknown, unlike the declared
        // columns.
        assertFalse(q.getMeta().isTypeKnown(3));
        assertEquals(Arrays.asList(1, 2), q.getColumn("Score"));

        StringBuilder seen = new StringBuilder();
        // The loop reads the score at each cursor position until isLast, and the expected "12"
        // shows that both rows are visited in order.
        while (!q.isLast()) {
            seen.append(q.getObject("score"));
            q.next();
        }
        assertEquals("12", seen.toString());

        // The map view looks keys up without regard to case. ColumnList lists the names in column
        // order with the added column last, and a column name maps to that column's values as a
        // list.
        Map m = Cast._Map(q);
        assertEquals(2, m.get("recordcount"));
        assertEquals("id,name,score", m.get("ColumnList"));
        assertEquals("a", ((List) m.get("NAME")).get(0));
    }
}
