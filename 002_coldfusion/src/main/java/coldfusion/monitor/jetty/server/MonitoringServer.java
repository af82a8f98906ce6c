package coldfusion.monitor.jetty.server;

/**
 * The server monitor's own listener. The server stops it when it stops; it is started by the
 * monitoring service when monitoring is on.
 */
public class MonitoringServer {

    private static final MonitoringServer instance = new MonitoringServer();

    private boolean running;

    public static MonitoringServer getInstance() {
        return instance;
    }

    public synchronized void stopServer() {
        running = false;
    }
}
