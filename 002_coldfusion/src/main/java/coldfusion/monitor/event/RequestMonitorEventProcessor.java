/*
 * State is static: load stores the monitoring service and creates the error handler, and it must
 * run before onRequestEnd, which uses both. onRequestStart attaches monitor data to the current
 * thread only while monitoring is on. onError and setRequestFunctionName write to that data when
 * it exists. onRequestEnd records the data and always removes it, so a request that started while
 * monitoring was off has no data and its end is skipped.
 */
package coldfusion.monitor.event;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.error.RequestErrorMonitorEventHandler;
import coldfusion.monitor.util.RequestMonitorData;

import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Entry and exit hooks of the request monitor. RequestMonitorFilter reports each request's start,
 * error and end: the request's monitor data is set up on its thread, and at its end the timing
 * and error monitors record it. Function entry and exit are not profiled.
 */
public class RequestMonitorEventProcessor {
    private static MonitoringServiceImpl monitoringService;
    private static RequestErrorMonitorEventHandler errorHandler;

    /**
     * Synchronized so that two concurrent loads cannot create two error handlers; the handler is
     * kept across reloads while the service reference is replaced.
     */
    public static synchronized void load(MonitoringServiceImpl ms) {
        monitoringService = ms;
        if (errorHandler == null) {
            errorHandler = new RequestErrorMonitorEventHandler();
        }
    }

    public static void onFunctionStart(String functionName) {
    }

    public static void onFunctionEnd(String functionName) {
    }

    public static void onRequestStart() {
        if (monitoringService == null || !monitoringService.isMonitoringEnabled()) {
            // Returning here leaves no monitor data on the thread, so onError and onRequestEnd do
            // nothing for this request.
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.setup();
        rmd.setDoMonitor(true);
        FusionContext fc = FusionContext.getCurrent();
        // With no FusionContext or request, the data lacks the servlet path, URI and method but is
        // still monitored.
        HttpServletRequest request = fc == null ? null : fc.getRequest();
        if (request != null) {
            rmd.setRequest(request.getServletPath(), request.getRequestURI(), request.getMethod());
        }
    }

    public static void onError(Throwable t) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null) {
            rmd.setError(t);
        }
    }

    public static void onRequestEnd() {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null) {
            return;
        }
        try {
            // Marked as ended before the scopes are gathered and the monitors read the data.
            rmd.setRequestEnd();
            FusionContext fc = FusionContext.getCurrent();
            if (fc != null && fc.hiddenScope != null) {
                Map scopes = new HashMap();
                for (Iterator i = fc.hiddenScope.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry e = (Map.Entry) i.next();
                    // Only hidden-scope entries whose values are maps are kept, keyed by the
                    // string form of their keys.
                    if (e.getValue() instanceof Map) scopes.put(String.valueOf(e.getKey()), e.getValue());
                }
                rmd.setHiddenScope(scopes);
            }
            // The timing monitor, the error handler and the session memory monitor run in that
            // order and share one event.
            if (rmd.isDoMonitor()) {
                monitoringService.getTimingRequestMonitor().record(rmd);
                RequestEvent event = new RequestEvent(rmd, rmd.getError());
                errorHandler.onRequestEnd(event);
                monitoringService.getMemoryMonitor().getSessionMemoryMonitor().record(event);
            }
        } finally {
            // In finally, so a monitor that throws still leaves no stale data on the thread for
            // the next request it serves.
            RequestMonitorData.teardown();
        }
    }

    /** The name of the component function a remoting call runs, for the request's statistics. */
    public static void setRequestFunctionName(String functionName) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null) {
            rmd.setRequestFunctionName(functionName);
        }
    }
}
