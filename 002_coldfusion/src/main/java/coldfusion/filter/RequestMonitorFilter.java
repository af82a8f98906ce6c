/*
 * Reports each request to the request monitor's event processor: a start before the rest of the
 * chain, any error the chain throws, and an end in every case. isFilterEnabled tells whether
 * monitoring is on.
 */
package coldfusion.filter;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.server.ServiceFactory;

/** Request filter of the server monitor; in the chain only while monitoring is on. */
public class RequestMonitorFilter extends FusionFilter {
    public RequestMonitorFilter(FusionFilter next) {
        super(next);
    }

    /**
     * Answers false when there is no monitoring service or when asking it throws a runtime
     * exception, so the check itself never throws a RuntimeException.
     */
    public static boolean isFilterEnabled() {
        try {
            MonitoringService ms = ServiceFactory.getMonitoringService();
            return ms != null && ms.isMonitoringEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Tells the request monitor when the request starts, fails and ends. */
    public void invoke(FusionContext context) throws Throwable {
        RequestMonitorEventProcessor.onRequestStart();
        try {
            next.invoke(context);
        } catch (Throwable t) {
            RequestMonitorEventProcessor.onError(t);
            throw t;
        } finally {
            RequestMonitorEventProcessor.onRequestEnd();
        }
    }
}
