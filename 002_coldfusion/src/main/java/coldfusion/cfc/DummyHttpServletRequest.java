/*
 * Stands in for an HTTP request that has no client. It has fixed local server and client details,
 * a GET method and an empty body. Parameters, headers, cookies, sessions, dispatching and async
 * processing are all absent. Only the attribute map and the character encoding hold settable
 * state, and the path given at construction supplies the URI, the servlet path and the URL.
 */
package coldfusion.cfc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request under which the server runs a component or page when no browser asked for it
 * (remoting, REST start-up scans, cfthread and WebSocket listeners): a local GET of the page
 * path with no parameters, headers, cookies or session; attributes work.
 */
public class DummyHttpServletRequest implements HttpServletRequest {
    /**
     * Never null: a null argument becomes "". The URI, the servlet path and the URL are all built
     * from it.
     */
    private final String path;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Defaults to the loopback address. setAddr changes what both getRemoteAddr and getRemoteHost
     * return.
     */
    private String addr = "127.0.0.1";
    /**
     * Starts as null and stays null until it is set; there is no default encoding.
     */
    private String characterEncoding;

    public DummyHttpServletRequest(String path) {
        this.path = path == null ? "" : path;
    }

    /** The client address that the request reports (the remoting client's host). */
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object o) {
        // A null value removes the attribute, so getAttributeNames never lists a name whose value
        // is null.
        if (o == null) attributes.remove(name);
        else attributes.put(name, o);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String env) {
        characterEncoding = env;
    }

    public int getContentLength() {
        // -1 means the body length is unknown; getContentLengthLong reports the same.
        return -1;
    }

    public long getContentLengthLong() {
        return -1;
    }

    public String getContentType() {
        return null;
    }

    public ServletInputStream getInputStream() {
        // Each call returns a new, empty stream. read() returns -1 at once, and isFinished is
        // always true.
        final ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
        return new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return true;
            }

            public boolean isReady() {
                return true;
            }

            // The listener is not stored, so it is never called.
            public void setReadListener(ReadListener l) {
            }
        };
    }

    public String getParameter(String name) {
        // No parameters exist. Single lookups and value lookups return null, while the names and
        // the map are empty.
        return null;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.emptyEnumeration();
    }

    public String[] getParameterValues(String name) {
        return null;
    }

    public Map<String, String[]> getParameterMap() {
        return Collections.emptyMap();
    }

    public String getProtocol() {
        return "HTTP/1.1";
    }

    public String getScheme() {
        return "http";
    }

    public String getServerName() {
        return "localhost";
    }

    public int getServerPort() {
        return 80;
    }

    public BufferedReader getReader() {
        // Like the input stream, the reader is empty and gives end of input on the first read.
        return new BufferedReader(new StringReader(""));
    }

    public String getRemoteAddr() {
        return addr;
    }

    public String getRemoteHost() {
        return addr;
    }

    public Locale getLocale() {
        // Both methods read the JVM default locale at the moment they are called, so they follow
        // any later change to that default.
        return Locale.getDefault();
    }

    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    public boolean isSecure() {
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String p) {
        // Forwarding and including are not possible, and callers get null rather than an
        // exception.
        return null;
    }

    @SuppressWarnings("deprecation")
    public String getRealPath(String p) {
        return null;
    }

    public int getRemotePort() {
        return 0;
    }

    public String getLocalName() {
        return "localhost";
    }

    public String getLocalAddr() {
        return "127.0.0.1";
    }

    public int getLocalPort() {
        return 80;
    }

    public ServletContext getServletContext() {
        // When no context is current, CFCProxy.invoke passes this null as the servlet context to
        // setServletObjects.
        return null;
    }

    public AsyncContext startAsync() {
        // Async processing is refused: isAsyncSupported is false, and startAsync and
        // getAsyncContext throw IllegalStateException.
        throw new IllegalStateException();
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        throw new IllegalStateException();
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        throw new IllegalStateException();
    }

    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        // null, not an empty array, tells the caller that the request carries no cookies.
        return null;
    }

    public long getDateHeader(String name) {
        // -1 is the servlet API's answer for an absent header, as in getIntHeader.
        return -1;
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration<String> getHeaders(String name) {
        return Collections.emptyEnumeration();
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    public int getIntHeader(String name) {
        return -1;
    }

    public String getMethod() {
        return "GET";
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getContextPath() {
        return "";
    }

    public String getQueryString() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        // The URI and the servlet path are both the raw path. The context path is "" and
        // getPathInfo is null.
        return path;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer("http://localhost").append(path.startsWith("/") ? "" : "/").append(path);
    }

    public String getServletPath() {
        return path;
    }

    public HttpSession getSession(boolean create) {
        // There is never a session, even when create is true.
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public String changeSessionId() {
        // Throws because no session exists whose id could be changed.
        throw new IllegalStateException();
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @SuppressWarnings("deprecation")
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public boolean authenticate(HttpServletResponse response) {
        // There is no authentication: authenticate is false, login and logout do nothing, and the
        // user and principal are null.
        return false;
    }

    public void login(String username, String password) {
    }

    public void logout() {
    }

    public Collection<Part> getParts() {
        return Collections.emptyList();
    }

    public Part getPart(String name) {
        return null;
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException {
        // Protocol upgrade always fails with an IOException.
        throw new IOException("upgrade");
    }
}
