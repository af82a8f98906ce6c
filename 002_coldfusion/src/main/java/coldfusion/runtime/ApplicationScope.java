/*
 * Holds one application's variables in a map that the inherited scope lookups read and write, next
 * to its settings, event invoker, path and lifecycle flags. ApplicationScopeTracker creates it
 * with isNew true and clears that flag on later lookups, and setStarted is flipped once start-up
 * is done. The settings map and its typed ApplicationSettings view are kept as a pair. lastAccess
 * starts at construction and moves only through touch.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The APPLICATION scope: variables shared by all requests of one named application, with the
 * application's settings and its Application.cfc event invoker.
 */
public class ApplicationScope extends Scope {
    private final String name;
    /**
     * Storage behind resolveName, containsName, bindName and unbindName. The constructor seeds it
     * with applicationname, so size() is at least 1 until that key is unbound.
     */
    private final Map<Object, Object> values = new CaseInsensitiveMap<Object>();
    private Map settingsMap = new CaseInsensitiveMap();
    /**
     * Typed view over settingsMap that reads the map on every getter, so changes made to the map
     * from getApplicationSettingsMap show through it.
     */
    private ApplicationSettings settings = new ApplicationSettings(settingsMap);
    private AppEventInvoker eventInvoker;
    private Object appClassLoaderHelper;
    private String applicationPath;
    private boolean isNew = true;
    private boolean started;
    private long lastAccess = System.currentTimeMillis();

    public ApplicationScope(String name) {
        this.name = name;
        values.put("applicationname", name);
    }

    public String getName() {
        return name;
    }

    public boolean isNew() {
        return isNew;
    }

    void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /** True once onApplicationStart has run (or there is none); set by AppHelper. */
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void touch() {
        lastAccess = System.currentTimeMillis();
    }

    public Map getApplicationSettingsMap() {
        return settingsMap;
    }

    public ApplicationSettings getApplicationSettings() {
        return settings;
    }

    /**
     * Replaces the map and its view together, so getApplicationSettingsMap and
     * getApplicationSettings always refer to the same map.
     */
    public void setApplicationSettings(Map settingsMap) {
        this.settingsMap = settingsMap;
        this.settings = new ApplicationSettings(settingsMap);
    }

    public AppEventInvoker getEventInvoker() {
        return eventInvoker;
    }

    public void setEventInvoker(AppEventInvoker eventInvoker) {
        this.eventInvoker = eventInvoker;
    }

    public Object getAppClassLoaderHelper() {
        return appClassLoaderHelper;
    }

    public void setAppClassLoaderHelper(Object appClassLoaderHelper) {
        this.appClassLoaderHelper = appClassLoaderHelper;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    /** Whether cflogin keeps the login in the SESSION scope (loginstorage="session"). */
    public boolean getStoreloginCredentialInSession() {
        // A missing key gives false; "session" in any case gives true, and every other value gives
        // false.
        Object v = settingsMap.get("loginstorage");
        return v != null && "session".equalsIgnoreCase(v.toString());
    }

    protected Object resolveName(String name) {
        return values.get(name);
    }

    protected boolean containsName(String name) {
        return values.containsKey(name);
    }

    protected void bindName(String name, Object value) {
        values.put(name, value);
    }

    protected void unbindName(String name) {
        values.remove(name);
    }

    protected Iterator getNames() {
        // Copies the keys as strings into a new list, so the iterator does not see later binds or
        // unbinds, and removing through it leaves the variables untouched.
        ArrayList<String> names = new ArrayList<String>();
        for (Object k : values.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return values.size();
    }
}
