/*
 * Presents the servlet response of a WSRP call as a portlet response. String properties become
 * HTTP headers, cookie properties become cookies, and the namespace comes from the portlet handle
 * of the request given at construction.
 */
package coldfusion.portlet.wsrp.jsr286;

import javax.portlet.PortletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * The answer to a WSRP call as a portlet response, over a servlet response: properties are its
 * headers and cookies; the namespace is the portlet's handle.
 */
public class WSRPPortletResponse extends HttpServletResponseWrapper implements PortletResponse {
    private WSRPPortletRequest request;

    public WSRPPortletResponse(HttpServletResponse httpResponse, WSRPPortletRequest request) {
        super(httpResponse);
        this.request = request;
    }

    public void addProperty(String key, String value) {
        addHeader(key, value);
    }

    public void setProperty(String key, String value) {
        setHeader(key, value);
    }

    public void addProperty(Cookie cookie) {
        addCookie(cookie);
    }

    /** Markup head elements are not passed on over WSRP 1.0. */
    public void addProperty(String key, Element element) {
    }

    /**
     * Each call builds a fresh DOM document, so every element belongs to its own document; a
     * parser configuration failure is raised as IllegalStateException.
     */
    public Element createElement(String tagName) throws DOMException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tagName);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNamespace() {
        // For a portlet handle "p1" the namespace is "p1_".
        return request.getPortlet().getPortletHandle() + "_";
    }
}
