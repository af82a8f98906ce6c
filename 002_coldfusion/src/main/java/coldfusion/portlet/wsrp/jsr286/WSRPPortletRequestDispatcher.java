/*
 * Adapts a servlet RequestDispatcher to the portlet dispatcher interface, so a portlet request can
 * be included into or forwarded to a servlet or page. Both calls take the same path. The portlet
 * request gets the two portlet attributes, the toServlet helpers turn request and response into
 * servlet objects, and the wrapped dispatcher does the work. A ServletException from the target
 * comes back as a PortletException, while an IOException passes through unchanged.
 */
package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.proxy.PortletHttpServletRequest;
import coldfusion.portlet.proxy.PortletHttpServletResponse;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a servlet of the web application for a portlet request. The servlet sees the portlet
 * request and response as the attributes javax.portlet.request and javax.portlet.response; a
 * portlet request or response that is not already a servlet one is seen through
 * PortletHttpServletRequest and PortletHttpServletResponse.
 */
public class WSRPPortletRequestDispatcher implements PortletRequestDispatcher {
    /**
     * The container's dispatcher for the target path; every include and forward goes through it.
     */
    private RequestDispatcher dispatcher;

    public WSRPPortletRequestDispatcher(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void include(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        // The casts only pick the general overload, so a render include takes the same path as any
        // other portlet request.
        include((PortletRequest) request, (PortletResponse) response);
    }

    public void include(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        try {
            dispatcher.include(toServlet(request, response), toServlet(response));
        } catch (ServletException e) {
            throw new PortletException(e);
        }
    }

    public void forward(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        try {
            dispatcher.forward(toServlet(request, response), toServlet(response));
        } catch (ServletException e) {
            throw new PortletException(e);
        }
    }

    private static HttpServletRequest toServlet(PortletRequest request, PortletResponse response) {
        // The attributes are set on the portlet request itself before any wrapping, so the target
        // sees them whether the request is passed on as it is or through the wrapper.
        request.setAttribute("javax.portlet.request", request);
        request.setAttribute("javax.portlet.response", response);
        if (request instanceof HttpServletRequest) {
            return (HttpServletRequest) request;
        }
        return new PortletHttpServletRequest(null, request, null);
    }

    private static HttpServletResponse toServlet(PortletResponse response) {
        if (response instanceof HttpServletResponse) {
            return (HttpServletResponse) response;
        }
        return new PortletHttpServletResponse(response);
    }
}
