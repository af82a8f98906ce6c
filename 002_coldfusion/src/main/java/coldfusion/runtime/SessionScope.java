/*
 * Holds one session's variables in a case-insensitive map behind the Scope primitives, together
 * with the identity (application, CFID, CFTOKEN) and timing that SessionTracker uses. The
 * constructor fills in the built-in keys cfid, cftoken, sessionid and urltoken. They are ordinary
 * entries and can be overwritten or removed like any other. Requests call touch to record their
 * use, and expired compares the time since that use with maxInactiveInterval, given in seconds.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.CaseInsensitiveMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The SESSION scope of one browser session of an application. Its id is
 * "&lt;application&gt;_&lt;CFID&gt;_&lt;CFTOKEN&gt;"; it expires when it has not been used for its
 * maximum inactive interval (the application's session timeout).
 */
public class SessionScope extends Scope implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appName;
    private final String cfid;
    private final String cftoken;
    private final Map<Object, Object> values = new CaseInsensitiveMap<Object>();
    private int maxInactiveInterval;
    /**
     * Set when the object is created, so a new session counts as used at that moment.
     */
    private long lastAccess = System.currentTimeMillis();
    private boolean isNew = true;

    public SessionScope(String appName, String cfid, String cftoken, int maxInactiveSeconds) {
        this.appName = appName;
        this.cfid = cfid;
        this.cftoken = cftoken;
        this.maxInactiveInterval = maxInactiveSeconds;
        values.put("cfid", cfid);
        values.put("cftoken", cftoken);
        // For app "shop", cfid "12" and cftoken "34", sessionid is "shop_12_34" and urltoken is
        // "CFID=12&CFTOKEN=34".
        values.put("sessionid", getSessionId());
        values.put("urltoken", "CFID=" + cfid + "&CFTOKEN=" + cftoken);
    }

    public String getAppName() {
        return appName;
    }

    public String getCfid() {
        return cfid;
    }

    public String getCftoken() {
        return cftoken;
    }

    /** The SESSIONID: application name, CFID and CFTOKEN joined by '_'. */
    public String getSessionId() {
        return appName + "_" + getTrackerSessionId();
    }

    /** The id under which SessionTracker keeps the session within its application. */
    public String getTrackerSessionId() {
        return cfid + "_" + cftoken;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int seconds) {
        this.maxInactiveInterval = seconds;
    }

    public boolean isNew() {
        return isNew;
    }

    /** Marks a use of the session by a request; it is no longer new. */
    public void touch(boolean firstUse) {
        // isNew takes the argument exactly as given, so a caller that passes true keeps the
        // session marked new.
        isNew = firstUse;
        lastAccess = System.currentTimeMillis();
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public boolean expired() {
        // A negative interval means the session never expires. The seconds are multiplied as a
        // long so a large interval does not overflow int. With 1800 seconds, the session expires
        // once more than 1,800,000 ms have passed since lastAccess.
        return maxInactiveInterval >= 0 && System.currentTimeMillis() - lastAccess > maxInactiveInterval * 1000L;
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
        // The names are copied into a list, so the iterator does not see changes made to the map
        // afterwards.
        ArrayList<String> names = new ArrayList<String>();
        for (Object k : values.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return values.size();
    }

    /** The server monitor's estimate of the memory this session holds, measured now. */
    public MemoryTracker getMemoryTracker() {
        // A new proxy is made on every call and given this session, so the figure reflects the
        // session at the time of the call.
        MemoryTrackerProxy mtp = new MemoryTrackerProxy();
        mtp.onAddObject(this);
        return mtp;
    }
}
