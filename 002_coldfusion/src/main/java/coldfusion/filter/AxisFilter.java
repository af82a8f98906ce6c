/*
 * Dispatches a web service request to one of four CFCServlet entry points, chosen by two things:
 * the method code fixed at construction (1 serves GET, anything else POST) and isAxis2, which
 * reads the query string and the APPLICATION scope's settings map from the context. After a POST
 * the page context is released and cleared, so SymTab_finalizeAfterRequest finds no page context
 * to flush or release.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCServlet;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The innermost filter of a web service request: hands a GET (method 1: WSDL) or POST (method 2:
 * SOAP call) to the Axis 1 engine, or to Axis 2 when the application sets wsversion 2 or the
 * request asks for a WSDL 2.0 document (?wsdl2).
 */
public class AxisFilter extends FusionFilter {

    private final CFCServlet servlet;
    /**
     * Fixed per instance: 1 selects the GET entry points, any other value the POST ones, but only
     * 2 triggers the page-context release below.
     */
    private final int method;

    public AxisFilter(CFCServlet servlet, int method) {
        this.servlet = servlet;
        this.method = method;
    }

    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        if (isAxis2(context)) {
            if (method == 1)
                servlet.doAxis2Get(request, response);
            else
                servlet.doAxis2Post(request, response);
        } else {
            if (method == 1)
                servlet.doAxisGet(request, response);
            else
                servlet.doAxisPost(request, response);
        }
        if (method == 2 && context.pageContext != null) {
            // the SOAP answer went out through the response's stream; output of the component
            // stays in the page context, which is dropped rather than flushed to the writer
            context.pageContext.release();
            // Nulling the field keeps later code from using or releasing the page context a second
            // time.
            context.pageContext = null;
        }
    }

    private static boolean isAxis2(FusionContext context) {
        // Checked first, so ?wsdl2 picks Axis 2 whatever the application's wsversion is; case is
        // ignored, so ?WSDL2 works too.
        if ("wsdl2".equalsIgnoreCase(Utils.getQueryString(context.getRequest())))
            return true;
        Object app = context.hiddenScope.get("APPLICATION");
        // Without an ApplicationScope under that name there are no settings, and Axis 1 is used.
        Map settings = app instanceof ApplicationScope ? ((ApplicationScope) app).getApplicationSettingsMap() : null;
        Object version = settings == null ? null : settings.get("wsversion");
        // The setting is compared as trimmed text: the string " 2 " selects Axis 2, while "2.0"
        // does not.
        return version != null && "2".equals(version.toString().trim());
    }
}
