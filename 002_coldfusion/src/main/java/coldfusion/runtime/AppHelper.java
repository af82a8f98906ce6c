/*
 * Sets up a request's application context. The constructor takes a snapshot of the settings.
 * connectApplication finds or starts the application in ApplicationScopeTracker, and
 * setupSessionScope finds or creates the session in SessionTracker. Both place their scopes in the
 * FusionContext's hiddenScope, from which protectScopes copies them to the page context. Sessions
 * are found by CFID and CFTOKEN from cookies or URL parameters, whose values may carry a
 * per-application domain prefix.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.CaseInsensitiveMap;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Connects a request to its application: reads the settings (the THIS scope of Application.cfc
 * or the attributes of cfapplication), finds or starts the named application and makes its
 * scope the request's APPLICATION scope.
 */
public class AppHelper {
    private final PageContext pageContext;
    private final AppEventInvoker invoker;
    private final Map settings;
    private final FusionContext fc;
    /** Days a session lives unused when the application sets no sessiontimeout (20 minutes). */
    private static final double DEFAULT_SESSION_TIMEOUT = 20.0 / (24 * 60);
    /** The marks of a domain cookie value, as CookieScope reads them. */
    private static final String DOMAIN_COOKIE_START = "Z", DOMAIN_HASH_SEPERATOR = "-";
    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    public AppHelper(PageContext pageContext, AppEventInvoker invoker, Map settings, FusionContext fc) {
        this.pageContext = pageContext;
        this.invoker = invoker;
        // Settings are copied into a case-insensitive map without null values or functions.
        // Application.cfc methods are therefore never read as settings, and later changes to the
        // caller's map are not seen.
        CaseInsensitiveMap copy = new CaseInsensitiveMap();
        if (settings != null) {
            for (Iterator i = settings.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (e.getValue() != null && !(e.getValue() instanceof UDFMethod)) copy.put(e.getKey(), e.getValue());
            }
        }
        this.settings = copy;
        this.fc = fc;
    }

    public AppHelper(PageContext pageContext, Map settings, FusionContext fc) {
        this(pageContext, null, settings, fc);
    }

    /** The name of the application; an unnamed application gets the empty name. */
    public String getApplicationName() {
        Object name = settings.get("name");
        // Names are trimmed, so " shop " and "shop" share one application.
        return name == null ? "" : Cast._String(name).trim();
    }

    /** Each mapping must name an existing directory. */
    public void validateMappings() {
        Object m = settings.get("mappings");
        if (!(m instanceof Map)) return;
        for (Iterator i = ((Map) m).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String dir = Cast._String(e.getValue());
            // The first mapping whose target is not a directory stops the check, reporting its
            // name and path.
            if (!new File(dir).isDirectory()) throw new InvalidMappingException(String.valueOf(e.getKey()), dir);
        }
    }

    /**
     * Finds or makes the application scope of the application and makes it the request's
     * APPLICATION scope; onApplicationStart runs once, when the application is new. An
     * application unused for its applicationtimeout (days) ends first.
     */
    public Scope connectApplication() {
        String name = getApplicationName();
        fc.setApplicationName(name);
        ApplicationScope scope = ApplicationScopeTracker.getApplicationScope(name);
        Object timeout = settings.get("applicationtimeout");
        // An empty or missing applicationtimeout turns off the idle check. A Double 2 (days) gives
        // a limit of 172,800,000 ms, and an Integer 3600 from cfapplication gives 3,600,000 ms.
        if (scope != null && timeout != null && !"".equals(timeout)
                && System.currentTimeMillis() - scope.getLastAccess() > seconds("applicationtimeout", 0) * 1000L) {
            // the application was not used for its timeout: it ends, and starts again
            ApplicationScopeTracker.stopApplication(name);
        }
        // The scope is fetched again after the possible stop rather than reusing the old
        // reference.
        scope = ApplicationScopeTracker.getOrCreateApplicationScope(name);
        scope.touch();
        // The scope is stored before the start-up events run; those events receive the same fc.
        fc.hiddenScope.put("APPLICATION", scope);
        // Locking the scope lets only one request run start-up; the others wait and then see
        // isStarted as true.
        synchronized (scope) {
            if (!scope.isStarted()) {
                scope.setStarted(true);
                // the listeners (WebSocket channels, REST registration) read the settings and path
                scope.setApplicationSettings(settings);
                scope.setApplicationPath(fc.getApplicationFile() != null ? fc.getApplicationFile().getPath() : fc.getPagePath());
                try {
                    EventListeners.beforeApplicationStart(scope);
                    if (invoker != null && fc.getApplicationEventEnableStatus() && invoker.isMethodPresent("onApplicationStart")) {
                        Object ok = invoker.onApplicationStart(new Object[0], fc);
                        // A result that casts to false stops the application again; null, meaning
                        // no return value, lets start-up continue.
                        if (ok != null && !Cast._boolean(ok)) {
                            ApplicationScopeTracker.stopApplication(name);
                            return scope;
                        }
                    }
                    EventListeners.onApplicationStart(scope);
                } catch (Throwable t) {
                    // On failure the flag is cleared so that the next request retries start-up.
                    scope.setStarted(false);
                    throw unchecked(t);
                }
            }
        }
        return scope;
    }

    /** Stores the settings in the application scope, uses the application's mappings and starts its ORM (this.ormenabled). */
    public void applyAppSettings(ApplicationScope scope) {
        scope.setApplicationSettings(settings);
        // The settings are stored first because the pass-array-by-reference flag is read back from
        // the scope's settings.
        fc.setPassArrayByReference(scope.getApplicationSettings().getPassArrayByReference());
        coldfusion.orm.ORMProvider.getDefault().initializeORMForApplication(scope, fc);
    }

    public Struct getApplicationMetaData() {
        Struct meta = new Struct();
        if (settings != null) meta.putAll(settings);
        return meta;
    }

    /** A setting of the running request's application, or null. */
    public static Object getApplicationSetting(String name) {
        ApplicationSettings s = FusionContext.getApplicationSettings();
        return s == null ? null : s.getSettingsMap().get(name);
    }

    /** A timeout in seconds: cfapplication gives whole seconds (an Integer), Application.cfc days. */
    private double seconds(String name, double dfltDays) {
        Object v = settings.containsKey(name) ? settings.get(name) : dfltDays;
        // For example, sessiontimeout 0.5 (days) gives 43,200 seconds and the default of 20/1440
        // days gives 1,200. An Integer 1800 stays 1,800.
        return v instanceof Integer ? (Integer) v : Cast._double(v) * 86400;
    }

    private boolean setting(String name, boolean dflt) {
        Object v = settings.get(name);
        // Missing or empty settings take the default; any other value goes through Cast._boolean.
        return v == null || "".equals(v) ? dflt : Cast._boolean(v);
    }

    /** Session management needs a named application. */
    public void ValidateClientAndSession() {
        if (setting("sessionmanagement", false) && getApplicationName().length() == 0) {
            throw new SessionScopeWithoutNameException();
        }
    }

    /**
     * CLIENT variables need a client storage service, which this server doesn't run; the CLIENT
     * scope is then not made.
     */
    public void setupClientScope() {
        fc.hiddenScope.remove("CLIENT");
    }

    /**
     * With session management on, finds the browser's session by its CFID and CFTOKEN (cookies,
     * else URL parameters) or starts a new one (then onSessionStart runs and, with
     * setclientcookies, the cookies are set); it becomes the request's SESSION scope.
     */
    public void setupSessionScope() {
        if (!setting("sessionmanagement", false)) {
            fc.hiddenScope.remove("SESSION");
            return;
        }
        // Expired sessions are swept before the lookup, with the throttling done inside
        // endExpiredSessions.
        endExpiredSessions();
        String app = getApplicationName();
        String cfid = null, cftoken = null;
        javax.servlet.http.Cookie[] cookies = fc.getRequest().getCookies();
        if (cookies != null) {
            for (javax.servlet.http.Cookie c : cookies) {
                // Cookie values lose this application's domain prefix, and another application's
                // domain cookie is ignored. Only the first valid CFID and CFTOKEN cookies count.
                String v = validateCookieValue(c.getValue(), true);
                if (v == null) continue;
                if (c.getName().equalsIgnoreCase("CFID") && cfid == null && isValidCFID(v)) cfid = v;
                else if (c.getName().equalsIgnoreCase("CFTOKEN") && cftoken == null && isValidCFTOKEN(v)) cftoken = v;
            }
        }
        // When either cookie is missing, both values are taken from the URL parameters, replacing
        // any cookie found.
        if (cfid == null || cftoken == null) {
            cfid = fc.getRequest().getParameter("CFID");
            cftoken = fc.getRequest().getParameter("CFTOKEN");
        }
        SessionScope session = null;
        if (cfid != null && cftoken != null && isValidCFID(cfid) && isValidCFTOKEN(cftoken)) {
            // Sessions are keyed by application name and "cfid_cftoken", for example
            // "1234_56789012".
            session = SessionTracker.getSession(app, cfid + "_" + cftoken);
        }
        // The timeout is rounded to whole seconds; with no sessiontimeout it is 1,200.
        int timeout = (int) Math.round(seconds("sessiontimeout", DEFAULT_SESSION_TIMEOUT));
        if (session == null) {
            // CFID runs from 1 to 2,147,483,646 and CFTOKEN is an eight-digit number from 10000000
            // to 99999999, both taken from SecureRandom. Both therefore pass isValidCFID and
            // isValidCFTOKEN.
            session = new SessionScope(app, String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1)),
                    String.valueOf(10000000 + random.nextInt(90000000)), timeout);
            SessionTracker.putSession(session);
            if (setting("setclientcookies", true)) {
                addCookie("CFID", prepareDomainCookie(session.getCfid(), true));
                addCookie("CFTOKEN", prepareDomainCookie(session.getCftoken(), true));
            }
            // touch(true) marks a new session. An existing session gets touch(false) and its
            // timeout refreshed from the current settings.
            session.touch(true);
            // The scope is stored before onSessionStart runs with the same fc.
            fc.hiddenScope.put("SESSION", session);
            if (invoker != null && fc.getApplicationEventEnableStatus() && invoker.isMethodPresent("onSessionStart")) {
                try {
                    invoker.invoke("onSessionStart", new Object[0], fc);
                } catch (Throwable t) {
                    throw unchecked(t);
                }
            }
        } else {
            session.setMaxInactiveInterval(timeout);
            session.touch(false);
            fc.hiddenScope.put("SESSION", session);
        }
    }

    /** An event's error as it is, or wrapped when it is a checked exception (the tags declare none). */
    private static RuntimeException unchecked(Throwable t) {
        // Errors are rethrown here. RuntimeExceptions are returned as they are for the caller to
        // throw, and checked exceptions are wrapped in RuntimeWrapper.
        if (t instanceof Error) throw (Error) t;
        return t instanceof RuntimeException ? (RuntimeException) t : new coldfusion.util.RuntimeWrapper(t);
    }

    /**
     * Holds the time of the last sweep, shared by all instances and guarded by the AppHelper class
     * lock.
     */
    private static long lastSweep;

    /** At most every few seconds: the expired sessions end, each with its application's onSessionEnd. */
    private void endExpiredSessions() {
        synchronized (AppHelper.class) {
            // Only the timestamp check is locked. The sweep itself runs outside the lock, at most
            // once every 10 seconds.
            if (System.currentTimeMillis() - lastSweep < 10000) return;
            lastSweep = System.currentTimeMillis();
        }
        for (SessionScope ended : SessionTracker.cleanUp()) {
            ApplicationScope application = ApplicationScopeTracker.getApplicationScope(ended.getAppName());
            AppEventInvoker events = application == null ? null : application.getEventInvoker();
            // Sessions whose application is gone or has no onSessionEnd end silently. Failures are
            // logged, so one session's error does not stop the others.
            if (events == null || !events.isMethodPresent("onSessionEnd")) continue;
            try {
                events.invoke("onSessionEnd", new Object[] { ended, application }, fc);
            } catch (Throwable t) {
                coldfusion.log.CFLogs.APPLICATION_LOG.error(t);
            }
        }
    }

    private void addCookie(String name, String value) {
        javax.servlet.http.Cookie c = new javax.servlet.http.Cookie(name, value);
        c.setPath("/");
        // The maximum age is thirty years in seconds (946,080,000). The path "/" makes every page
        // of the host send the cookies.
        c.setMaxAge(60 * 60 * 24 * 365 * 30);
        fc.getResponse().addCookie(c);
    }

    /** SESSION.URLTOKEN: the CFID and CFTOKEN as URL parameters. */
    public void computeURLToken() {
        Object s = fc.hiddenScope.get("SESSION");
        if (s instanceof SessionScope) {
            SessionScope session = (SessionScope) s;
            // The token is set on every call from the session's current CFID and CFTOKEN, without
            // the domain prefix.
            session.put("urltoken", "CFID=" + session.getCfid() + "&CFTOKEN=" + session.getCftoken());
        }
    }

    /**
     * Makes the request's APPLICATION, SESSION and CLIENT scopes the ones that the page's
     * attribute lookup (findAttribute("session")…) gives.
     */
    public static void protectScopes(FusionContext fc) {
        if (fc.pageContext == null) return;
        for (String name : new String[] { "application", "session", "client" }) {
            Object scope = fc.hiddenScope.get(name);
            // A null hiddenScope entry removes the attribute, so a page never sees a scope left
            // from an earlier setup.
            if (scope != null) fc.pageContext.setAttribute(name, scope);
            else fc.pageContext.removeAttribute(name);
        }
    }

    /** A CFID is a positive number. */
    public static boolean isValidCFID(String cfid) {
        // The value must be one to twenty digits; anything else, including signs or blanks, fails.
        return cfid != null && cfid.matches("[0-9]{1,20}");
    }

    /** A CFTOKEN is a number or a UUID. */
    public static boolean isValidCFTOKEN(String cftoken) {
        // The value is either up to 20 digits or up to 64 hex digits and hyphens, which covers the
        // UUID form.
        return cftoken != null && (cftoken.matches("[0-9]{1,20}") || cftoken.matches("[0-9A-Fa-f-]{1,64}"));
    }

    /** The prefix of CFID/CFTOKEN values of this application's domain cookies ("Z&lt;hash&gt;-"). */
    private String domainPrefix() {
        // The hash is of the lower-cased name, so "Shop" and "shop" share a prefix.
        return DOMAIN_COOKIE_START + Integer.toHexString(getApplicationName().toLowerCase().hashCode())
                + DOMAIN_HASH_SEPERATOR;
    }

    /**
     * The value of a CFID/CFTOKEN cookie without its domain prefix; null when it is the domain
     * cookie of another application.
     */
    public String validateCookieValue(String value, boolean domainCookie) {
        if (value == null) return null;
        // Only values that start with "Z" and contain "-" after the first character count as
        // domain cookies. Others, such as plain numbers, are returned as they are.
        if (domainCookie && value.startsWith(DOMAIN_COOKIE_START) && value.indexOf(DOMAIN_HASH_SEPERATOR) > 0) {
            String prefix = domainPrefix();
            return value.startsWith(prefix) ? value.substring(prefix.length()) : null;
        }
        return value;
    }

    /** With setdomaincookies on, the value with this application's domain prefix. */
    public String prepareDomainCookie(String value, boolean domainCookie) {
        // The prefix is added only when setdomaincookies is on; validateCookieValue strips the
        // same prefix on the way back.
        if (domainCookie && setting("setdomaincookies", false)) return domainPrefix() + value;
        return value;
    }

    /** Session management is on, but the application has no name. */
    public static class SessionScopeWithoutNameException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /** A mapping names a directory that doesn't exist. */
    public static class InvalidMappingException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * These hold the name of the mapping and the path that is not a directory.
         */
        public String mapping;
        public String directory;

        public InvalidMappingException(String mapping, String directory) {
            this.mapping = mapping;
            this.directory = directory;
        }
    }
}
