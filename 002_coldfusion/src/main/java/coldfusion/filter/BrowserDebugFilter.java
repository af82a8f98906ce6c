/*
 * Wraps the rest of the chain in timing and debugger bookkeeping: the debugging service's CFML
 * debugger is reset before the request, and in a finally block the page template, any error
 * ExceptionFilter left in the request attribute, and the total time are recorded. When debugging
 * is shown for the client, the debugger's event query is rendered as an HTML table into the page
 * context's output. The service is reset again at the end, so recorded events do not carry over.
 */
package coldfusion.filter;

import coldfusion.debug.Debugger;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;

import java.io.Writer;

/**
 * Request filter of the debugging output shown in the browser: the request gets a debugger of its
 * own, and for a client address the debugging settings (or the application's) allow, unless the
 * page turned it off (cfsetting showdebugoutput), the events it recorded are appended to the page.
 */
public class BrowserDebugFilter extends FusionFilter {
    public BrowserDebugFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        DebuggingService debugging = ServiceFactory.getDebuggingService();
        debugging.reset(DebuggingService.CFML_DEBUGGER);
        // Start and end are milliseconds since the epoch; the same pair serves the template event
        // and the total execution time.
        long start = System.currentTimeMillis();
        try {
            next.invoke(context);
        } finally {
            Debugger debugger = debugging.getDebugger();
            long end = System.currentTimeMillis();
            if (context.getPagePath() != null) {
                debugger.template(context.getPagePath(), start, end);
            }
            // ExceptionFilter stores the error it handled under this attribute (a cfabort is not
            // stored), so an error already turned into the error page still shows up as an
            // exception event.
            Object error = context.request.getAttribute("coldfusion.ExceptionFilter.biscuit");
            if (error instanceof Throwable) {
                debugger.exception((Throwable) error);
            }
            debugger.executionTime(start, end);
            // the application's debugging addresses are known once the request has run
            if (debugging.getShowdebug() && context.pageContext != null && debugging.isValidIP(context.request.getRemoteAddr())) {
                // Written to the page context's writer, so the table is appended after the page's
                // own output.
                write((QueryTable) debugger.getData(), context.pageContext.getOut());
            }
            debugging.reset();
        }
    }

    /** One row an event: its kind, what it names, its time in ms, and its SQL, message or text. */
    private static void write(QueryTable events, Writer out) throws java.io.IOException {
        // Columns are looked up by name on every row through field, so the table works whatever
        // order the debugger's query gives its columns.
        String[] columns = events.getColumnNames();
        out.write("\n<div class=\"cfdebug\"><h3>Debugging Information</h3>\n<table border=\"1\">"
                + "<tr><th>Event</th><th>Name</th><th>Template</th><th>Time (ms)</th><th>Detail</th></tr>\n");
        // Rows run 1 to getRowCount, and field passes col + 1, so both rows and columns are
        // 1-based here.
        for (int row = 1; row <= events.getRowCount(); row++) {
            String type = field(events, columns, row, "EventType");
            String name = field(events, columns, row, "Name");
            String in = field(events, columns, row, "StartTime"), end = field(events, columns, row, "EndTime");
            // Time is EndTime minus StartTime; for example, 1500 and 1520 give 20. If either is
            // empty, the cell stays blank.
            String time = in.length() > 0 && end.length() > 0 ? String.valueOf(Long.parseLong(end) - Long.parseLong(in)) : "";
            // Detail joins Body and Message; a missing column or null field contributes an empty
            // string.
            String detail = field(events, columns, row, "Body") + field(events, columns, row, "Message");
            out.write("<tr><td>" + escape(type) + "</td><td>" + escape(name) + "</td><td>"
                    + escape(field(events, columns, row, "Template")) + "</td><td>" + time + "</td><td>" + escape(detail) + "</td></tr>\n");
        }
        out.write("</table></div>\n");
    }

    private static String field(QueryTable events, String[] columns, int row, String column) {
        for (int col = 0; col < columns.length; col++) {
            if (columns[col].equalsIgnoreCase(column)) {
                // getField takes a 1-based column, hence col + 1 from the 0-based name array.
                Object v = events.getField(row, col + 1);
                return v == null ? "" : v.toString();
            }
        }
        return "";
    }

    private static String escape(String s) {
        // Only &, < and > are escaped, as the values land in element content. & goes first so that
        // the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
