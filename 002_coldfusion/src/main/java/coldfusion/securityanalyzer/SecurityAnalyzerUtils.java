/*
 * Static helpers that let the analyzer parse templates outside a real request and send failures to
 * the security log. The private constructor keeps the class from being instantiated.
 */
package coldfusion.securityanalyzer;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

/**
 * Helpers of the analyzer: the request context a template is parsed in, and the security log.
 */
public class SecurityAnalyzerUtils {
    private SecurityAnalyzerUtils() {
    }

    /**
     * A context for parsing the template at path outside a page request: its page path is the
     * template, its application the web application of the analyzer servlet when there is one.
     */
    public static FusionContext getDummyFusionContext(String path) {
        FusionContext context = new FusionContext();
        context.setPagePath(path);
        // The servlet is read from a static field. The context gets an application only when that
        // field is set and the servlet has a config; otherwise application is left as
        // FusionContext sets it.
        SecurityAnalyzerServlet servlet = SecurityAnalyzerServlet.securityAnalyzerServlet;
        if (servlet != null && servlet.getServletConfig() != null) {
            context.application = servlet.getServletContext();
        }
        return context;
    }

    /** Logs to the security log: as an error when type is "error", else as a warning. */
    public static void logException(Throwable e, String type) {
        // The constant is the receiver of equals, so a null type is logged as a warning instead of
        // throwing.
        if (SecurityAnalyzerConstants.ERRORTYPE.equals(type)) {
            CFLogs.SECURITY_LOG.error(e.getMessage(), e);
        } else {
            CFLogs.SECURITY_LOG.warn(e.getMessage(), e);
        }
    }
}
