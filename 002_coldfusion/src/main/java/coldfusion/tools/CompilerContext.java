/*
 * Backs a ServletContext with plain folders: getRealPath maps each context path to a file under
 * the web root, or under the WEB-INF folder when one is set, and every resource method builds on
 * it. Paths are resolved against whatever web root and WEB-INF are set at the time of each call.
 * Init parameters and attributes live in two Hashtables, so each single call is synchronized.
 * Registration methods throw UnsupportedOperationException, while lookups of registrations,
 * dispatchers and servlets return null or empty results.
 */
package coldfusion.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The application context of templates translated or run outside a servlet container (cfcompile,
 * cfcli): a web root on disk, WEB-INF beside it, init parameters and attributes. Servlets and
 * filters cannot be registered on it.
 */
public class CompilerContext implements ServletContext {
    /**
     * Hashtable rejects null names and values with NullPointerException, which is why setAttribute
     * turns a null value into a removal.
     */
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * A parameter keeps its first value; see setInitParameter.
     */
    private final Hashtable<String, String> initParameters = new Hashtable<String, String>();
    /**
     * Defaults to the working directory.
     */
    private File webRoot = new File(".");
    /**
     * Null until setWebInf is called; until then /WEB-INF paths resolve inside the web root like
     * any other path.
     */
    private File webInf;
    /**
     * Zero until set; it is only stored and returned.
     */
    private int sessionTimeout;
    /**
     * Both are null until their setters are called.
     */
    private String requestEncoding, responseEncoding;

    public void setWebRoot(String path) {
        webRoot = new File(path);
    }

    public void setWebInf(String path) {
        webInf = new File(path);
    }

    public String getRealPath(String path) {
        // Matches "/WEB-INF" itself or anything below it, but not "/WEB-INFO"; the rest is
        // resolved inside webInf, so with webInf "/srv/conf" the path "/WEB-INF/lib/x.jar" becomes
        // "/srv/conf/lib/x.jar".
        if (path != null && webInf != null && (path.equals("/WEB-INF") || path.startsWith("/WEB-INF/"))) {
            return new File(webInf, path.substring("/WEB-INF".length())).getPath();
        }
        // Any other path, leading slash included, is appended to the web root: with the default
        // root, "/index.cfm" becomes "./index.cfm" on Unix-like systems, and a null path resolves
        // to the web root itself.
        return new File(webRoot, path == null ? "" : path).getPath();
    }

    public URL getResource(String path) throws MalformedURLException {
        File f = new File(getRealPath(path));
        // Null when nothing exists at the path; otherwise a file: URL.
        return f.exists() ? f.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            // The caller owns and must close the stream; a missing path or a folder gives null
            // instead of an exception.
            return new FileInputStream(getRealPath(path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public Set<String> getResourcePaths(String path) {
        // listFiles is null when the path is not a readable folder, so plain files and missing
        // paths return null.
        File[] files = new File(getRealPath(path)).listFiles();
        if (files == null) {
            return null;
        }
        Set<String> paths = new HashSet<String>();
        // The slash is added only when missing, so "/" and "/lib" give "/a.cfm" and "/lib/a.cfm"
        // with no double slash.
        String base = path.endsWith("/") ? path : path + "/";
        for (File f : files) {
            // Lists one level only, and folders get a trailing slash: a web root holding lib and
            // index.cfm, listed at "/", yields "/lib/" and "/index.cfm".
            paths.add(base + f.getName() + (f.isDirectory() ? "/" : ""));
        }
        return paths;
    }

    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return initParameters.keys();
    }

    public boolean setInitParameter(String name, String value) {
        // The first value set wins: a second call for the same name returns false and leaves the
        // stored value as it was.
        if (initParameters.containsKey(name)) {
            return false;
        }
        initParameters.put(name, value);
        return true;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
        // A null value removes the attribute, which also keeps null out of the Hashtable.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void log(String msg) {
        System.err.println(msg);
    }

    public void log(Exception e, String msg) {
        // Delegates with its arguments swapped.
        log(msg, e);
    }

    public void log(String msg, Throwable t) {
        System.err.println(msg);
        // The trace also goes to standard error, after the message.
        t.printStackTrace();
    }

    public String getContextPath() {
        return "";
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public int getMajorVersion() {
        // Reports servlet API 4.0, the level to which the session-timeout and character-encoding
        // methods below belong.
        return 4;
    }

    public int getMinorVersion() {
        return 0;
    }

    public int getEffectiveMajorVersion() {
        return 4;
    }

    public int getEffectiveMinorVersion() {
        return 0;
    }

    public String getMimeType(String file) {
        // Looks the name up in the JDK's file-name table and returns null for an unknown
        // extension.
        return java.net.URLConnection.guessContentTypeFromName(file);
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        // No forward or include can be obtained from this context.
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration<Servlet> getServlets() {
        return Collections.emptyEnumeration();
    }

    public Enumeration<String> getServletNames() {
        return Collections.emptyEnumeration();
    }

    public String getServerInfo() {
        return "cfcompile";
    }

    public String getServletContextName() {
        return "cfcompile";
    }

    public ServletRegistration.Dynamic addServlet(String name, String className) {
        // This method and every other add or create method for servlets, filters and listeners
        // throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> c) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration.Dynamic addJspFile(String name, String jspFile) {
        throw new UnsupportedOperationException();
    }

    public <T extends Servlet> T createServlet(Class<T> c) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration getServletRegistration(String name) {
        // Registration lookups report that nothing is registered instead of throwing.
        return null;
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return Collections.emptyMap();
    }

    public FilterRegistration.Dynamic addFilter(String name, String className) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration.Dynamic addFilter(String name, Filter filter) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> c) {
        throw new UnsupportedOperationException();
    }

    public <T extends Filter> T createFilter(Class<T> c) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration getFilterRegistration(String name) {
        return null;
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return Collections.emptyMap();
    }

    public SessionCookieConfig getSessionCookieConfig() {
        return null;
    }

    /**
     * Ignored, so the default and effective sets stay empty.
     */
    public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return Collections.emptySet();
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        return Collections.emptySet();
    }

    public void addListener(String className) {
        throw new UnsupportedOperationException();
    }

    public <T extends EventListener> void addListener(T listener) {
        throw new UnsupportedOperationException();
    }

    public void addListener(Class<? extends EventListener> c) {
        throw new UnsupportedOperationException();
    }

    public <T extends EventListener> T createListener(Class<T> c) {
        throw new UnsupportedOperationException();
    }

    public JspConfigDescriptor getJspConfigDescriptor() {
        return null;
    }

    public ClassLoader getClassLoader() {
        // The loader that loaded CompilerContext itself.
        return getClass().getClassLoader();
    }

    /**
     * Roles are accepted and discarded.
     */
    public void declareRoles(String... roles) {
    }

    public String getVirtualServerName() {
        return "localhost";
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int timeout) {
        sessionTimeout = timeout;
    }

    public String getRequestCharacterEncoding() {
        return requestEncoding;
    }

    public void setRequestCharacterEncoding(String encoding) {
        requestEncoding = encoding;
    }

    public String getResponseCharacterEncoding() {
        return responseEncoding;
    }

    public void setResponseCharacterEncoding(String encoding) {
        responseEncoding = encoding;
    }
}
