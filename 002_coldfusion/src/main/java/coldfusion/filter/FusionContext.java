/*
 * Holds everything one request needs while it passes through the filter chain. That covers the
 * servlet objects from setServletObjects, the page context and built-in scopes from
 * SymTab_initForRequest, application data set by earlier filters, and many flags read by the
 * runtime. A ThreadLocal ties the running context to its thread, and the static helpers reach the
 * application settings through it, not through the instance they are called on. Order matters:
 * setServletObjects comes before SymTab_initForRequest, which builds the page context.
 * SymTab_finalizeAfterRequest comes at the end to store the session, flush output and optionally
 * release.
 */
package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.Tag;

/**
 * The state of one request while it runs through the filter chain and the page: the servlet
 * objects, the page context with the request's scopes, the application it belongs to and the
 * page being run. The context of the running request is bound to the thread (getCurrent).
 */
public class FusionContext {
    /**
     * Visible only on the thread that called setCurrent; any other thread sees null until it sets
     * its own.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    /**
     * Null when the request runs outside a servlet, that is, when setServletObjects got a
     * ServletContext.
     */
    public Servlet servlet;
    public HttpServletRequest request;
    public HttpServletResponse response;
    /**
     * Set from the servlet's config when there is one, else from the ServletContext passed to
     * setServletObjects; getServletContext also fills it lazily.
     */
    public ServletContext application;
    /**
     * Created by SymTab_initForRequest; AxisFilter sets it to null after a SOAP POST, so users
     * must allow for null.
     */
    public NeoPageContext pageContext;
    /** The request's built-in scopes (URL, FORM, CGI, REQUEST, APPLICATION, SESSION…) by name. */
    public Map hiddenScope = new CaseInsensitiveMap();
    /**
     * The same object is stored under "FORM" in hiddenScope; it is empty unless
     * SymTab_initForRequest was asked for it on a POST.
     */
    public FormScope formScope;
    /**
     * The result of the CFC method ComponentFilter called, kept for later filters.
     */
    public Object returnValue;
    /** The tag that includes the requested page (the root of the page's tag tree). */
    public Tag parentTag;
    /**
     * The name of that method as it came from the URL or FORM field.
     */
    public String methodCalledName;
    /** The script assembler of the top page being compiled (a compiler JSAssembler). */
    public Object topJSAssembler;
    /** The cache settings of the request (GenericCacheFactory). */
    public coldfusion.tagext.io.cache.CacheConfig cacheConfig = new coldfusion.tagext.io.cache.CacheConfig();

    private String applicationName;
    private String applicationPath;
    private File applicationFile;
    private String pagePath;
    private String webRoot;
    private String cfcPath;
    private AppHelper appHelper;
    /**
     * When true, CfincludeFilter runs no page.
     */
    private boolean missingTemplate;
    /**
     * Selects the mapping lookup in getRealPath.
     */
    private boolean useMappings;
    private boolean remoting;
    /**
     * Starts true; only its setter changes it.
     */
    private boolean applicationEventEnabled = true;
    private boolean passArrayByReference;
    /**
     * -1 until cfsetting requestTimeout sets a value in seconds.
     */
    private long cfSettingTimeout = -1;
    private String secureUsername;
    private String securePassword;
    private String restServiceName;
    private Object restCustomResponse;
    private String restRefreshApplication;
    /**
     * A non-null value marks an Axis2 call (isAxis2Call).
     */
    private Object currentSOAPResponse;
    private Object currentSerializedData;
    private Object eventContext;
    /**
     * The cached body; null until getRequestContent first reads it.
     */
    private byte[] requestContent;
    private String wsClientId;
    private Object requestState;
    private boolean memberFuncCallInProcess;

    public static FusionContext getCurrent() {
        return current.get();
    }

    /** Makes context the one of this thread and returns the one it replaces. */
    public static FusionContext setCurrent(FusionContext context) {
        // Null removes the entry instead of storing null. Callers restore the previous context by
        // passing back the returned one.
        FusionContext old = current.get();
        if (context == null) current.remove();
        else current.set(context);
        return old;
    }

    /** servlet is the running servlet, or the application context itself outside a servlet (cfcli). */
    public void setServletObjects(Object servlet, ServletRequest request, ServletResponse response) {
        // When a ServletContext comes in place of a servlet, it becomes the application, and
        // servlet is set to null before the Servlet cast.
        if (servlet instanceof ServletContext) {
            this.application = (ServletContext) servlet;
            servlet = null;
        }
        this.servlet = (Servlet) servlet;
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
        // A servlet with a config overrides the application, so its context wins.
        if (this.servlet != null && this.servlet.getServletConfig() != null) {
            this.application = this.servlet.getServletConfig().getServletContext();
        }
    }

    /**
     * Builds the page context and the request's scopes. With needsFormScope the FORM scope is
     * read from the request parameters of a POST too.
     */
    public void SymTab_initForRequest(boolean needsFormScope) throws Throwable {
        pageContext = new NeoPageContext();
        // Initialized with the servlet objects set earlier, so setServletObjects has to run first.
        pageContext.initialize(servlet, request, response, null, true, 8192, true);
        pageContext.setFusionContext(this);
        HttpServletRequest req = getRequest();
        // With no request, the URL scope gets a null query string, just as FormScope does in its
        // empty case.
        UrlScope url = new UrlScope(req == null ? null : Utils.getQueryString(req));
        hiddenScope.put("URL", url);
        // Passing null rather than the request is how FormScope is told to stay empty.
        formScope = new FormScope(needsFormScope ? req : null);
        hiddenScope.put("FORM", formScope);
        hiddenScope.put("REQUEST", new coldfusion.runtime.RequestScope());
        hiddenScope.put("CGI", new coldfusion.runtime.CgiScope(req));
        hiddenScope.put("COOKIE", new coldfusion.runtime.CookieScope());
        // Stored under the class name so that code holding only the request can find the page
        // context.
        if (request != null) request.setAttribute("coldfusion.runtime.NeoPageContext", pageContext);
        requestState = request;
    }

    public void SymTab_finalizeAfterRequest(boolean release) {
        // Cleared first, so a cfthread checking getState sees the request as ended before output
        // is flushed.
        requestState = null;
        // Whatever sits under SESSION, possibly null, is handed to the tracker.
        coldfusion.runtime.SessionTracker.storeSession(hiddenScope.get("SESSION"));
        if (pageContext != null) {
            try {
                // A failed flush is ignored so that the release still runs.
                pageContext.flushOutput();
            } catch (IOException e) {
            }
            // Without release, the page context stays usable after its output is flushed.
            if (release) pageContext.release();
        }
    }

    /** Makes scope the APPLICATION scope of the running request. */
    public static void SymTab_setApplicationScope(ApplicationScope scope) {
        // Static: it updates the context bound to the calling thread, not any particular instance;
        // with none bound, the call does nothing.
        FusionContext fc = getCurrent();
        if (fc != null) fc.hiddenScope.put("APPLICATION", scope);
    }

    public void SymTab_setCLIScope(Scope scope) {
        hiddenScope.put("CLI", scope);
    }

    /** The Application.cfc settings of the running request, or null outside an application. */
    public static ApplicationSettings getApplicationSettings() {
        FusionContext fc = getCurrent();
        if (fc == null) return null;
        Object app = fc.hiddenScope.get("APPLICATION");
        // Only an ApplicationScope yields settings; anything else under APPLICATION gives null.
        return app instanceof ApplicationScope ? ((ApplicationScope) app).getApplicationSettings() : null;
    }

    public Map getApplicationCustomMappings() {
        // Goes through the thread's current context, which may differ from this instance.
        ApplicationSettings settings = getApplicationSettings();
        return settings == null ? null : settings.getMappings();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public Servlet getServlet() {
        return servlet;
    }

    public ServletContext getServletContext() {
        // Fills application lazily from the servlet config when it was not set.
        if (application == null && servlet != null && servlet.getServletConfig() != null) {
            application = servlet.getServletConfig().getServletContext();
        }
        return application;
    }

    /**
     * The file-system path of a web path. With mappings in use, the application's mappings
     * (longest prefix first) and then the server's are tried.
     */
    public String getRealPath(String path) {
        // Mappings apply only after setUseMappings(true). Otherwise the servlet context resolves
        // the path, and without a context the result is null.
        if (useMappings) {
            String mapped = mapPath(getApplicationCustomMappings(), path);
            if (mapped != null) return mapped;
            return ServiceFactory.getRuntimeService().getRealPath(getServletContext(), path);
        }
        ServletContext ctx = getServletContext();
        return ctx == null ? null : ctx.getRealPath(path);
    }

    private static String mapPath(Map mappings, String path) {
        if (mappings == null || path == null) return null;
        String best = null;
        for (Iterator i = mappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = String.valueOf(e.getKey());
            // A prefix matches only at a path segment boundary: /app matches /app and /app/x.cfm
            // but not /apple.cfm, and a prefix ending in / matches anything under it.
            if (path.startsWith(prefix)
                    && (path.length() == prefix.length() || prefix.endsWith("/") || path.charAt(prefix.length()) == '/')
                    && (best == null || prefix.length() > best.length())) best = prefix;
        }
        // Example: the mappings /lib to /srv/lib and /lib/ext to /opt/ext turn /lib/ext/a.cfc into
        // /opt/ext/a.cfc, since the longer prefix wins.
        if (best == null) return null;
        String dir = String.valueOf(mappings.get(best));
        // The remainder after the prefix is appended to the mapped directory.
        return new File(dir, path.substring(best.length())).getPath();
    }

    /** The raw body of the request, read once. */
    public byte[] getRequestContent() throws IOException {
        // Read once and cached: the input stream can be consumed only once, so later calls return
        // the same array. With no request, the result is null.
        if (requestContent == null && request != null) {
            InputStream in = request.getInputStream();
            requestContent = in.readAllBytes();
        }
        return requestContent;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public File getApplicationFile() {
        return applicationFile;
    }

    public void setApplicationFile(File applicationFile) {
        this.applicationFile = applicationFile;
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public String getWebRoot() {
        return webRoot;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    public String getCfcPath() {
        return cfcPath;
    }

    public void setCfcPath(String cfcPath) {
        this.cfcPath = cfcPath;
    }

    public AppHelper getAppHelper() {
        return appHelper;
    }

    public void setAppHelper(AppHelper appHelper) {
        this.appHelper = appHelper;
    }

    public boolean isMissingTemplate() {
        return missingTemplate;
    }

    public void setMissingTemplate(boolean missingTemplate) {
        this.missingTemplate = missingTemplate;
    }

    public boolean getUseMappings() {
        return useMappings;
    }

    /** Returns the previous value. */
    public boolean setUseMappings(boolean useMappings) {
        // Returning the old value lets a caller switch the flag for a nested call and put the old
        // value back afterwards.
        boolean old = this.useMappings;
        this.useMappings = useMappings;
        return old;
    }

    public boolean isRemoting() {
        return remoting;
    }

    /** Returns the previous value. */
    public boolean setIsRemoting(boolean remoting) {
        boolean old = this.remoting;
        this.remoting = remoting;
        return old;
    }

    public boolean getApplicationEventEnableStatus() {
        return applicationEventEnabled;
    }

    public void setApplicationEventEnableStatus(boolean enabled) {
        this.applicationEventEnabled = enabled;
    }

    public boolean isPassArrayByReference() {
        return passArrayByReference;
    }

    public void setPassArrayByReference(boolean passArrayByReference) {
        this.passArrayByReference = passArrayByReference;
    }

    public long getCfSettingTimeout() {
        return cfSettingTimeout;
    }

    /** The request time limit set by cfsetting requestTimeout, in seconds. */
    public void setCfSettingTimeout(long seconds) {
        this.cfSettingTimeout = seconds;
    }

    public void setSecureCredentials(String username, String password) {
        this.secureUsername = username;
        this.securePassword = password;
    }

    public String getSecureUsername() {
        return secureUsername;
    }

    public String getSecurePassword() {
        return securePassword;
    }

    public String getRestServiceName() {
        return restServiceName;
    }

    public void setRestServiceName(String restServiceName) {
        this.restServiceName = restServiceName;
    }

    public Object getRestCustomResponse() {
        return restCustomResponse;
    }

    public void setRestCustomResponse(Object restCustomResponse) {
        this.restCustomResponse = restCustomResponse;
    }

    public String getRestRefreshApplication() {
        return restRefreshApplication;
    }

    public void setRestRefreshApplication(String restRefreshApplication) {
        this.restRefreshApplication = restRefreshApplication;
    }

    public Object getCurrentSOAPResponse() {
        return currentSOAPResponse;
    }

    public void setCurrentSOAPResponse(Object currentSOAPResponse) {
        this.currentSOAPResponse = currentSOAPResponse;
    }

    /** True while the request is a SOAP call served by the Axis2 engine. */
    public boolean isAxis2Call() {
        return currentSOAPResponse != null;
    }

    public Object getCurrentSerializedData() {
        return currentSerializedData;
    }

    public void setCurrentSerializedData(Object currentSerializedData) {
        this.currentSerializedData = currentSerializedData;
    }

    /**
     * The state of the request the context belongs to while it runs, null once it has ended (a
     * cfthread may outlive its request; it can then no longer write cookies or headers).
     */
    public Object getState() {
        return requestState;
    }

    /** True while a member function (s.len(), a.filter()…) runs as its built-in function. */
    public boolean isMemberFuncCallInProcess() {
        return memberFuncCallInProcess;
    }

    public void setMemberFuncCallInProcess(boolean inProcess) {
        memberFuncCallInProcess = inProcess;
    }

    /** Whether JSON answers get the application's secure prefix (this.secureJSON). */
    public boolean isSecureJSON() {
        // Reads securejson from the settings map through the thread's current context. A missing
        // setting means false, and any other value is cast with Cast._boolean.
        Object v = getApplicationSettings() == null ? null : getApplicationSettings().getSettingsMap().get("securejson");
        return v != null && coldfusion.runtime.Cast._boolean(v);
    }

    /** The WebSocket client the request runs for, or null. */
    public String getWsClientId() {
        return wsClientId;
    }

    public void setWsClientId(String wsClientId) {
        this.wsClientId = wsClientId;
    }

    public Object getEventContext() {
        return eventContext;
    }

    public void setEventContext(Object eventContext) {
        this.eventContext = eventContext;
    }
}
