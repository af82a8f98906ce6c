/*
 * Every handler shares one static monitoring service reference. Subclasses see null until
 * setMonitoringService runs, and a later call replaces the reference for all handlers.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Base of the handlers that RequestMonitorEventProcessor calls at the end of each monitored
 * request. The monitoring service hands itself in when it is created.
 */
public abstract class AbstractRequestMonitorEventHandler {
    protected static MonitoringServiceImpl monitoringService;

    public static void setMonitoringService(MonitoringServiceImpl ms) {
        monitoringService = ms;
    }

    public abstract void onRequestEnd(RequestEvent e);
}
