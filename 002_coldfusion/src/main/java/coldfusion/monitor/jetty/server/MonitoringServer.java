package coldfusion.monitor.jetty.server;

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
     * No embedded server for the separate monitor port is in the build: the monitor is served by
     * the main server only, and this listener stays stopped.
     */
    public synchronized void startServer() {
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
