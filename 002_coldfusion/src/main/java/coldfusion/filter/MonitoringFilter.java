/*
 * Times the rest of the chain and reports it to the metrics service. Every request, passing or
 * failing, adds a page hit with its elapsed milliseconds, and a failure other than an abort also
 * adds one to errorCount before it is rethrown.
 */
package coldfusion.filter;

import coldfusion.server.MetricsService;
import coldfusion.server.ServiceFactory;

/**
 * Counts the request (by kind, e.g. "TEMPLATE REQUEST") in the server metrics: a page hit with its
 * time, and an error when it fails.
 */
public class MonitoringFilter extends FusionFilter {
    private final String requestType;

    public MonitoringFilter(FusionFilter next, String requestType) {
        super(next);
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            next.invoke(context);
        } catch (Throwable t) {
            // AbortException is rethrown like any other failure but is not counted as an error.
            if (!(t instanceof coldfusion.runtime.AbortException)) ServiceFactory.getMetricsService().updateMetric("errorCount", 1);
            throw t;
        } finally {
            ServiceFactory.getMetricsService().updateMetric(MetricsService.METRIC_PAGE_HITS, (int) (System.currentTimeMillis() - start));
        }
    }
}
