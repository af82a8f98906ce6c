/*
 * Answers CGI reads from the servlet request. resolveName maps each fixed name to a request getter
 * and any other HTTP_ name to a request header, and every missing value becomes the empty string.
 * Binding or removing a name throws, so the scope is read-only. containsName accepts the fixed
 * names plus any HTTP_ name whose header is present, while getNames and size cover only the fixed
 * list.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The CGI scope: read-only server and request values. HTTP_* names are the request headers;
 * a name the request doesn't have reads as the empty string.
 */
public class CgiScope extends Scope {
    /**
     * HTTP_HOST and the other HTTP_ entries here have no case of their own in resolveName and go
     * through its header branch.
     */
    private static final List<String> NAMES = Arrays.asList("AUTH_TYPE", "CONTENT_LENGTH", "CONTENT_TYPE",
            "PATH_INFO", "QUERY_STRING", "REMOTE_ADDR", "REMOTE_HOST", "REMOTE_USER", "REQUEST_METHOD",
            "SCRIPT_NAME", "SERVER_NAME", "SERVER_PORT", "SERVER_PROTOCOL", "HTTPS", "HTTP_HOST",
            "HTTP_USER_AGENT", "HTTP_REFERER", "HTTP_COOKIE", "HTTP_ACCEPT");
    private final HttpServletRequest request;

    public CgiScope(HttpServletRequest request) {
        this.request = request;
    }

    protected Object resolveName(String name) {
        // Without a request, every name, known or not, reads as the empty string.
        if (request == null) return "";
        // Upper-casing makes lookups case-insensitive, so remote_addr and REMOTE_ADDR reach the
        // same case.
        String n = name.toUpperCase();
        String v = null;
        switch (n) {
        case "AUTH_TYPE": v = request.getAuthType(); break;
        // The servlet API reports an unknown length as -1, which reads as the empty string rather
        // than "-1".
        case "CONTENT_LENGTH": v = request.getContentLength() < 0 ? "" : String.valueOf(request.getContentLength()); break;
        case "CONTENT_TYPE": v = request.getContentType(); break;
        case "PATH_INFO": v = request.getPathInfo(); break;
        case "QUERY_STRING": v = request.getQueryString(); break;
        case "REMOTE_ADDR": v = request.getRemoteAddr(); break;
        case "REMOTE_HOST": v = request.getRemoteHost(); break;
        case "REMOTE_USER": v = request.getRemoteUser(); break;
        case "REQUEST_METHOD": v = request.getMethod(); break;
        // For example, context "/shop" and servlet path "/cart/index.cfm" give
        // "/shop/cart/index.cfm".
        case "SCRIPT_NAME": v = request.getContextPath() + request.getServletPath(); break;
        case "SERVER_NAME": v = request.getServerName(); break;
        case "SERVER_PORT": v = String.valueOf(request.getServerPort()); break;
        case "SERVER_PROTOCOL": v = request.getProtocol(); break;
        case "HTTPS": v = request.isSecure() ? "on" : "off"; break;
        default:
            // HTTP_ACCEPT_LANGUAGE looks up header ACCEPT-LANGUAGE, which the servlet API matches
            // without regard to case. A name with no case and no HTTP_ prefix leaves v null.
            if (n.startsWith("HTTP_")) v = request.getHeader(n.substring(5).replace('_', '-'));
        }
        return v == null ? "" : v;
    }

    /** The standard names, and the HTTP_ names of the headers the request has. */
    protected boolean containsName(String name) {
        String n = name.toUpperCase();
        if (NAMES.contains(n)) return true;
        // The header name is derived exactly as in resolveName, so this is true whenever that
        // lookup would find a header.
        return request != null && n.startsWith("HTTP_") && request.getHeader(n.substring(5).replace('_', '-')) != null;
    }

    protected void bindName(String name, Object value) {
        throw new UnsupportedOperationException("CGI");
    }

    protected void unbindName(String name) {
        throw new UnsupportedOperationException("CGI");
    }

    protected Iterator getNames() {
        // The caller gets a copy, so changing it cannot touch NAMES.
        return new ArrayList<String>(NAMES).iterator();
    }

    public int size() {
        return NAMES.size();
    }
}
