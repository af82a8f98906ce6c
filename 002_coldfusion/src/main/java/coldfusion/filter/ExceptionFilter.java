/*
 * Catches whatever the rest of the chain throws, unwraps RuntimeWrapper layers to the root cause,
 * and renders an HTML error page. It also records the error in a request attribute that
 * BrowserDebugFilter and DatasourceFilter read. The helper where finds the template and line to
 * show, and escape encodes messages for HTML.
 */
package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.util.RuntimeWrapper;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns an error of the request into the error page: a missing template answers 404, any other
 * error 500 with its message and detail; cfabort ends the request quietly.
 */
public class ExceptionFilter extends FusionFilter {
    public ExceptionFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        try {
            next.invoke(context);
        } catch (Throwable t) {
            while (t instanceof RuntimeWrapper && t.getCause() != null) t = ((RuntimeWrapper) t).getRootCause();
            if (t instanceof AbortException) return;
            // Set before the committed check, so even an error rethrown below is visible to outer
            // filters.
            context.request.setAttribute("coldfusion.ExceptionFilter.biscuit", t);
            HttpServletResponse response = context.getResponse();
            int status = t instanceof TemplateNotFoundException ? 404 : 500;
            if (status == 500) CFLogs.APPLICATION_LOG.error(t.getMessage(), t);
            // Once headers are sent, status and body can no longer be replaced, so the error goes
            // up the chain instead.
            if (response.isCommitted()) throw t;
            response.reset();
            // Both the servlet buffer and the page's own buffered output are discarded, so none of
            // the failed page appears above the error.
            if (context.pageContext != null) context.pageContext.getCFOutput().clearAll();
            response.setStatus(status);
            response.setContentType("text/html; charset=UTF-8");
            String detail = t instanceof NeoException ? ((NeoException) t).getDetail() : "";
            String where = where(t);
            response.getWriter().write("<html><head><title>Error</title></head><body><h1>" + escape(t.getMessage())
                    + "</h1><p>" + escape(detail) + "</p>" + (where != null ? "<p>The error occurred in " + escape(where) + "</p>" : "")
                    + "</body></html>");
        }
    }

    /**
     * The template and line of the error: those a compile error carries, else the innermost
     * template frame of the stack (the page classes name their template as source file).
     */
    static String where(Throwable t) {
        if (t instanceof coldfusion.compiler.ParseException && ((coldfusion.compiler.ParseException) t)._getPageFile() != null) {
            return ((coldfusion.compiler.ParseException) t)._getPageFile().getPath() + ": line " + ((coldfusion.compiler.ParseException) t).getLine();
        }
        for (StackTraceElement e : t.getStackTrace()) {
            String file = e.getFileName();
            if (file != null && e.getLineNumber() > 0 && (file.endsWith(".cfm") || file.endsWith(".cfc"))) {
                return file + ": line " + e.getLineNumber();
            }
        }
        return null;
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
