/*
 * An immutable pair handed to the end-of-request handlers. The template path and function name are
 * read from the monitor data on each call, so rmd must not be null for those getters to work.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * One request-monitor event: the request's monitor data and, for an error, the error raised.
 */
public class RequestEvent {
    private final RequestMonitorData rmd;
    private final Throwable error;

    public RequestEvent(RequestMonitorData rmd, Throwable error) {
        this.rmd = rmd;
        this.error = error;
    }

    public RequestMonitorData getRequestMonitorData() {
        return rmd;
    }

    public Throwable getError() {
        return error;
    }

    public String getRequestTemplatePath() {
        return rmd.getTemplatePath();
    }

    public String getRequestFunctionName() {
        return rmd.getRequestFunctionName();
    }
}
