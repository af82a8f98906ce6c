/*
 * Implements CFML built-ins over a query column and over the client scope. The column functions
 * check their argument with query and column, then walk rows 1 to getRecordCount through getField.
 * The client-variable functions get the scope through clientScope and pass over the names in
 * READ_ONLY_CLIENT_VARIABLES.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.jsp.PageContext;

/**
 * Query-column and client-variable built-in functions behind CFPage: ValueList, QuotedValueList,
 * ValueArray, DeleteClientVariable and GetClientVariablesList.
 */
public final class OtherFunc {

    /** Client variables that CFML keeps itself; they are not listed and cannot be deleted. */
    private static final Set<String> READ_ONLY_CLIENT_VARIABLES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The case-insensitive comparator of the TreeSet makes contains match 'cfid' and 'CFID'
        // alike.
        for (String n : new String[]{"CFID", "CFTOKEN", "URLTOKEN", "HITCOUNT", "TIMECREATED", "LASTVISIT"}) {
            READ_ONLY_CLIENT_VARIABLES.add(n);
        }
    }

    private OtherFunc() {
    }

    /** The values of "query.column" joined by delimiter, each between qualifiers. */
    public static String ValueList(PageContext pageContext, String colName, String delimiter, String qualifier) {
        // The last dot splits the scope path from the column, so 'a.b.c' looks up 'a.b' with
        // column 'c'; a leading dot or no dot is rejected.
        int dot = colName.lastIndexOf('.');
        if (dot <= 0) throw new InvalidFunctionArgException("ValueList", 1, colName, "a query column in the form query.column");
        Object query = pageContext.findAttribute(colName.substring(0, dot).trim());
        QueryTable q = query(query, colName, "ValueList");
        int col = column(q, colName.substring(dot + 1).trim(), "ValueList");
        StringBuilder sb = new StringBuilder();
        for (int row = 1; row <= q.getRecordCount(); row++) {
            // The delimiter goes only between rows, and an empty query gives an empty string.
            if (row > 1) sb.append(delimiter);
            Object v = q.getField(row, col);
            // Null cells still get their qualifiers: the values x and null, with delimiter ',' and
            // qualifier "'", give 'x','' as the result.
            sb.append(qualifier).append(v == null ? "" : Cast._String(v)).append(qualifier);
        }
        return sb.toString();
    }

    /** The values of a column as an array; query is a query object and colName its column. */
    public static Array ValueArray(Object query, String colName, String unused) {
        QueryTable q = query(query, colName, "ValueArray");
        int col = column(q, colName, "ValueArray");
        Array a = new Array();
        for (int row = 1; row <= q.getRecordCount(); row++) {
            Object v = q.getField(row, col);
            // Null cells become empty strings here as well.
            a.add(v == null ? "" : v);
        }
        return a;
    }

    private static QueryTable query(Object query, String colName, String func) {
        if (query instanceof QueryTable) return (QueryTable) query;
        throw new InvalidFunctionArgException(func, 1, colName, "a query");
    }

    private static int column(QueryTable q, String name, String func) {
        int col = q.findColumn(name);
        // findColumn returns 0 for a missing column; the error lists the columns there are.
        if (col == 0) throw new InvalidFunctionArgException(func, 1, name, "a column of the query (" + String.join(",", q.getColumnList()) + ")");
        return col;
    }

    public static boolean DeleteClientVariable(PageContext pageContext, String name) {
        Map client = clientScope(pageContext);
        // Returns false when there is no client scope, for a protected name in any case, or when
        // no key matches.
        if (client == null || READ_ONLY_CLIENT_VARIABLES.contains(name)) return false;
        for (Iterator it = client.keySet().iterator(); it.hasNext(); ) {
            // Keys are compared case-insensitively, and only the first match is removed through
            // the iterator.
            if (String.valueOf(it.next()).equalsIgnoreCase(name)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** The names of the client variables that the page set, comma-separated. */
    public static String GetClientVariablesList(PageContext pageContext) {
        Map client = clientScope(pageContext);
        if (client == null) return "";
        StringBuilder sb = new StringBuilder();
        // Names come in the map's own key order.
        for (Object k : client.keySet()) {
            String n = String.valueOf(k);
            if (READ_ONLY_CLIENT_VARIABLES.contains(n)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(n);
        }
        return sb.toString();
    }

    private static Map clientScope(PageContext pageContext) {
        Object client = pageContext.findAttribute("client");
        // Anything but a Map under 'client' counts as no client scope.
        return client instanceof Map ? (Map) client : null;
    }
}
