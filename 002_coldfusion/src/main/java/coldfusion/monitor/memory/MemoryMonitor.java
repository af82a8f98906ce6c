/*
 * A static enabled flag is set by load from two monitoring settings; it is volatile so request
 * threads see changes. Heap figures come from Runtime. Session figures combine
 * SessionMemoryMonitor's list of top sessions with each session's own memory tracker, looked up by
 * application name and session id. The request, thread, application, server-scope and report
 * queries return a new empty collection on each call.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Memory side of the monitor: the JVM's heap figures, and whether the values of requests are
 * tracked (memory monitoring on while monitoring is on).
 */
public class MemoryMonitor {
    /**
     * Static, so every instance and every static caller share one flag, and the last load wins.
     */
    private static volatile boolean enabled;

    private final SessionMemoryMonitor sessionMemoryMonitor = new SessionMemoryMonitor();

    public static boolean isEnabled() {
        return enabled;
    }

    public void load(MonitoringService ms, boolean enabledChanged) {
        // Memory tracking needs both monitoring and memory monitoring on.
        enabled = ms.isMonitoringEnabled() && ms.isMemoryMonitoringEnabled();
    }

    public Map getJVMMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        Map map = new Struct();
        map.put("MAXMEMORY", Long.valueOf(rt.maxMemory()));
        map.put("TOTALMEMORY", Long.valueOf(rt.totalMemory()));
        map.put("FREEMEMORY", Long.valueOf(rt.freeMemory()));
        // Used is total minus free; total never exceeds max.
        map.put("USEDMEMORY", Long.valueOf(rt.totalMemory() - rt.freeMemory()));
        return map;
    }

    public Map getMemoryUtilizationSummary() {
        // A freshly built map with the same four figures as getJVMMemoryStats.
        return getJVMMemoryStats();
    }

    public Map getCurrentReportsSize() {
        return new Struct();
    }

    /** No application scope is measured until memory tracking of scopes is in the build. */
    public Map getAllApplicationScopesMemoryUsed() {
        return new Struct();
    }

    public List getApplicationScopeMemoryUsed(String applicationName) {
        return new ArrayList();
    }

    /*
     * The memory of single requests and cfthreads is not measured yet (their scopes carry no
     * memory tracker), so these reports are empty; sessions are measured at the end of each request.
     */
    public List getTopMemoryUsedRequests() {
        return new ArrayList();
    }

    public void resetTopMemoryUsedRequests() {
    }

    public List getRequestMemoryUsedDetails(String uri, String functionName) {
        return new ArrayList();
    }

    public List getTopMemoryUsedThreads() {
        return new ArrayList();
    }

    public void resetTopMemoryUsedThreads() {
    }

    public List getThreadMemoryUsedDetails(String templatePath, int lineNo) {
        return new ArrayList();
    }

    public SessionMemoryMonitor getSessionMemoryMonitor() {
        return sessionMemoryMonitor;
    }

    public List getTopMemoryUsedSessions() {
        List result = new ArrayList();
        // Iterates over a copy of the top list, so sessionMemoryMonitor can change its list during
        // the loop.
        for (Iterator i = new ArrayList(sessionMemoryMonitor.getTopMemoryUsedSessions()).iterator(); i.hasNext(); ) {
            SessionKeyObject key = (SessionKeyObject) i.next();
            List details = getSessionMemoryUsedDetails(key.getAppName(), key.getSessionId());
            // A session that has expired or cannot be found adds nothing, so the result can be
            // shorter than the top list.
            result.addAll(details);
        }
        return result;
    }

    public void resetTopMemoryUsedSessions() {
        sessionMemoryMonitor.reset();
    }

    public List getSessionMemoryUsedDetails(String appName, String sessionId) {
        List result = new ArrayList();
        SessionScope session = SessionTracker.getSession(appName, sessionId);
        // Missing or expired sessions are skipped rather than reported with size zero.
        if (session != null && !session.expired()) {
            Map map = new Struct();
            map.put("APPLICATIONNAME", appName);
            map.put("SESSIONID", sessionId);
            // The size is the session tracker's running estimate, not a fresh measurement.
            map.put("SIZE", Long.valueOf(session.getMemoryTracker().getEstimatedMemory()));
            result.add(map);
        }
        return result;
    }

    public List getServerScopeMemoryUsed() {
        return new ArrayList();
    }

    public void reset() {
        // Clears only the session data, the only data this class keeps.
        sessionMemoryMonitor.reset();
    }
}
