package coldfusion.monitor.jetty.server;

import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ServiceFactory;

/**
 * The server monitor's own listener. The server stops it when it stops; it is started by the
 * monitoring service when monitoring is on.
 */
public class MonitoringServer {

    private static final MonitoringServer instance = new MonitoringServer();

    private static final int DEFAULT_PORT = 5500;

    private boolean running;

    public static MonitoringServer getInstance() {
        return instance;
    }

    /**
     * Starts the listener when the monitoring service's "ismonitoringserverenabled" setting is on
     * (off by default). No embedded server for the separate monitor port is in the build, so the
     * request is logged and the monitor stays reachable through the main server only.
     */
    public synchronized void startServer() {
        MonitoringService ms = ServiceFactory.getMonitoringService();
        if (ms != null && ms.isMonitoringServerEnabled()) {
            CFLogs.MONITOR_LOG.warn("The separate server monitor port " + DEFAULT_PORT + " is not available; the monitor is served by the main server.");
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public int getPort() {
        return DEFAULT_PORT;
    }

    public String getProtocol() {
        return "http";
    }

    public synchronized void stopServer() {
        running = false;
    }
}
