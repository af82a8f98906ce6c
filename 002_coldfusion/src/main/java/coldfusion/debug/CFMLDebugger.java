/*
 * Turns the event list gathered by the AMF debugger into a query table with one fixed column per
 * known event key, filling missing values with empty strings so that no cell is null.
 */
package coldfusion.debug;

import coldfusion.sql.QueryTable;

import java.util.Map;
import java.util.Vector;

/**
 * The debugger of CFML pages: it records the same events as the AMF debugger and hands them to
 * the debug output template as a query, one row per event in arrival order.
 */
public class CFMLDebugger extends AMFDebugger {
    /**
     * This order is the query's column order. A key that no event has still gets its column,
     * filled with empty strings.
     */
    static final String[] COLUMNS = { "EventType", "Name", "StartTime", "EndTime", "Template", "Parent", "Line", "URL",
            "Result", "Datasource", "RowCount", "CachedQuery", "Message", "Body", "Category", "Priority", "Attributes",
            "StackTrace", "Source", "Date", "Time" };

    public Object getData() {
        Vector events = (Vector) super.getData();
        // Holding the list's lock during the copy keeps events that arrive concurrently from
        // changing the size or shifting rows while the loop reads them.
        synchronized (events) {
            QueryTable q = new QueryTable(events.size(), COLUMNS);
            for (int row = 0; row < events.size(); row++) {
                Map event = (Map) events.get(row);
                for (int col = 0; col < COLUMNS.length; col++) {
                    Object v = event.get(COLUMNS[col]);
                    // Some events store the data source under DataSource. The Datasource spelling
                    // is tried first, so it wins when both are present.
                    if (COLUMNS[col].equals("Datasource") && v == null) {
                        v = event.get("DataSource");
                    }
                    // an exception's message is that of the throwable it keeps as StackTrace
                    if (COLUMNS[col].equals("Message") && v == null && event.get("StackTrace") instanceof Throwable) {
                        v = ((Throwable) event.get("StackTrace")).getMessage();
                    }
                    // Query rows and columns are 1-based, so event 0 in column 0 lands at row 1,
                    // column 1.
                    q.setField(row + 1, col + 1, v == null ? "" : v);
                }
            }
            return q;
        }
    }
}
