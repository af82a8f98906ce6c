/*
 * Wires up metrics for the standalone server. One TomcatMetrics instance is shared: the metrics
 * service reads byte counts from it, and the periodic collector is started with it.
 */
package coldfusion.server.j2ee;

import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.jrun4.metrics.TomcatMetricsImpl;
import coldfusion.server.tomcat.metrics.TomcatMetrics;

import java.io.File;

/**
 * Metrics of the standalone server: the request metrics service, and the servlet container's
 * counters written to the metrics log every cfmetrics.pullfreq seconds of neo-metric.xml.
 */
public class CFMetricServiceHelper {

    /**
     * Static entry point only, so no instances are made.
     */
    private CFMetricServiceHelper() {
    }

    public static void initMetricsService(File config) throws ServiceException {
        // This single container object is handed to both consumers below, so both read the same
        // collected counters.
        TomcatMetrics container = new TomcatMetrics();
        StandaloneMetricsService metrics = new StandaloneMetricsService(config, container);
        // The service is registered with the factory before anything starts, so callers can
        // already look it up while the collector and cfstat start.
        ServiceFactory.setMetricsService(metrics);
        new TomcatMetricsImpl(config).start(container);
        // Starting last means the cfstat listener only opens once the collector is running.
        metrics.start();
    }
}
