package coldfusion.filter;

import coldfusion.server.ServiceFactory;

/** Counts the request (by kind, e.g. "TEMPLATE REQUEST") in the server metrics when it fails. */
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
        try {
            next.invoke(context);
        } catch (Throwable t) {
            if (!(t instanceof coldfusion.runtime.AbortException)) ServiceFactory.getMetricsService().updateMetric("errorCount", 1);
            throw t;
        }
    }
}
