/*
 * Tracks one request per thread. setup creates an instance, binds it to the current thread through
 * a ThreadLocal and registers it in ThreadDictionary so other threads can list it. getCurrent
 * returns it on that same thread. teardown must run on the same thread to unbind both, since both
 * are keyed by the current thread. A static MonitoringService, set by load, is shared by all
 * instances and decides, together with the per-request flag, whether the request is monitored. The
 * instance fields have no locking and are written by the request's own thread.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.sql.QueryStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the monitor knows of the request running on the current thread: its page, timing and
 * active query. setup() attaches one to the thread, teardown() removes it.
 */
public class RequestMonitorData {
    /**
     * One instance per thread; null on a thread where setup has not run or where teardown already
     * has.
     */
    private static final ThreadLocal current = new ThreadLocal();
    /**
     * Shared by every request; until load is called, isDoMonitor returns false.
     */
    private static MonitoringService monitoringService;

    private boolean doMonitor;
    private String templatePath;
    /* Alias and request memory stay null: no request alias or request memory tracker is set yet. */
    private String aliasName;
    private String aliasParameters;
    private String requestFunctionName;
    private String uri;
    private String method;
    /**
     * Stamped when the object is built, which is when setup runs.
     */
    private long requestStartTime = System.currentTimeMillis();
    private long requestEndTime;
    private QueryStat activeQueryStat;
    private MemoryTrackerProxy requestMTProxy;
    private final List pageElementList = new ArrayList();
    private Map hiddenScope;
    private Throwable error;

    /**
     * A second setup on the same thread replaces the first in both the ThreadLocal and the
     * ThreadDictionary.
     */
    public static RequestMonitorData setup() {
        RequestMonitorData rmd = new RequestMonitorData();
        current.set(rmd);
        ThreadDictionary.getInstance().put(rmd);
        return rmd;
    }

    public static RequestMonitorData getCurrent() {
        return (RequestMonitorData) current.get();
    }

    /**
     * Must run on the thread that called setup, since both removals are keyed by the current
     * thread.
     */
    public static void teardown() {
        current.remove();
        ThreadDictionary.getInstance().remove();
    }

    public static void load(MonitoringService ms) {
        monitoringService = ms;
    }

    public boolean isDoMonitor() {
        // All three must hold: the request was flagged, a service is loaded, and monitoring is on
        // now; switching monitoring off therefore stops it in the middle of a request.
        return doMonitor && monitoringService != null && monitoringService.isMonitoringEnabled();
    }

    public void setDoMonitor(boolean doMonitor) {
        this.doMonitor = doMonitor;
    }

    public void setRequest(String templatePath, String uri, String method) {
        this.templatePath = templatePath;
        this.uri = uri;
        this.method = method;
    }

    public void setRequestFunctionName(String requestFunctionName) {
        this.requestFunctionName = requestFunctionName;
    }

    public void setRequestEnd() {
        requestEndTime = System.currentTimeMillis();
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getAliasParameters() {
        return aliasParameters;
    }

    public String getRequestFunctionName() {
        return requestFunctionName;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public long getResponseTime() {
        // While the request is still running (no end time yet), gives the time so far. Example:
        // start 1000 and end 1250 give 250.
        return (requestEndTime == 0 ? System.currentTimeMillis() : requestEndTime) - requestStartTime;
    }

    public QueryStat getActiveQueryStat() {
        return activeQueryStat;
    }

    public void setActiveQueryStat(QueryStat activeQueryStat) {
        this.activeQueryStat = activeQueryStat;
    }

    public MemoryTrackerProxy getRequestMTProxy() {
        return requestMTProxy;
    }

    public List getPageElementList() {
        // The live list, so callers add page elements to it directly.
        return pageElementList;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /** The request's scopes by name (only those that are maps), empty until set. */
    public Map getHiddenScope() {
        // While no scope map is set, each call returns a new empty map that is not stored here.
        return hiddenScope == null ? new java.util.HashMap() : hiddenScope;
    }

    public void setHiddenScope(Map hiddenScope) {
        this.hiddenScope = hiddenScope;
    }
}
