/*
 * Collects request timing. record is called once per finished request with its RequestMonitorData.
 * It adds to the server-wide counters, updates the PageStat for the template and function, and
 * keeps a sorted list of the slowest runs. load reads the slow-list size and threshold from the
 * monitor settings and resets everything when monitoring was switched on or off. The counters and
 * the slow list are guarded by this object's lock. The page statistics live in the shared
 * PageStatDictionary, which the average and cumulative reset methods clear or alter for every
 * reader.
 */
package coldfusion.monitor.timing;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.SlowRequestStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Times every monitored request: hit count and response time of its page, the server's request
 * rate and average response time, and the slowest requests (the slowest single runs above
 * slowrequeststhreshold ms, at most slowrequestscount of them).
 */
public class TimingRequestMonitor {
    private static final int DEFAULT_SLOW_REQUESTS_COUNT = 20;
    private static final long DEFAULT_SLOW_REQUESTS_THRESHOLD = 0L;

    /**
     * Start of the window that getRequestLoad divides by; reset moves it to now.
     */
    private long startedAt = System.currentTimeMillis();
    private long requestCount;
    private long totalResponseTime;
    private int slowRequestsCount = DEFAULT_SLOW_REQUESTS_COUNT;
    private long slowRequestsThreshold = DEFAULT_SLOW_REQUESTS_THRESHOLD;
    /**
     * Kept in descending response time order, never longer than slowRequestsCount right after a
     * run is added.
     */
    private final List topSlowRequests = new ArrayList();

    public void load(MonitoringService ms, boolean enabledChanged) {
        Map settings = ms.getMonitorSettingsInternal();
        // The new limits take effect on the next record call; entries already listed are not
        // rechecked here.
        slowRequestsCount = Settings.toIntValue(settings, "slowrequestscount", DEFAULT_SLOW_REQUESTS_COUNT);
        slowRequestsThreshold = Settings.toLongValue(settings, "slowrequeststhreshold", DEFAULT_SLOW_REQUESTS_THRESHOLD);
        if (enabledChanged) {
            reset();
        }
    }

    public synchronized void record(RequestMonitorData rmd) {
        // If setRequestEnd was never called, this is the time up to now.
        long time = rmd.getResponseTime();
        requestCount++;
        totalResponseTime += time;
        // Requests without a template path count toward the server totals only, not toward any
        // page or the slow list.
        if (rmd.getTemplatePath() != null) {
            PageStat stat = PageStatDictionary.getInstance().getPageStat(rmd.getTemplatePath(), rmd.getRequestFunctionName());
            stat.updateHit();
            stat.updateLastExecutedAt();
            stat.updateResponseTime(time);
            // A run enters when the list is enabled (count above zero), reaches the threshold, and
            // either finds room or beats the last and fastest entry. Example: with count 2 and
            // list [900, 500], a 700 ms run is added, sorted to [900, 700, 500], and 500 is
            // dropped.
            if (slowRequestsCount > 0 && time >= slowRequestsThreshold && (topSlowRequests.size() < slowRequestsCount
                    || time > ((SlowRequestStat) topSlowRequests.get(topSlowRequests.size() - 1)).getResponseTime())) {
                topSlowRequests.add(new SlowRequestStat(rmd));
                // Sorting after each add keeps the smallest time last, which the entry test above
                // relies on.
                Collections.sort(topSlowRequests, BY_TIME);
                while (topSlowRequests.size() > slowRequestsCount) topSlowRequests.remove(topSlowRequests.size() - 1);
            }
        }
    }

    /**
     * Descending order: b is compared to a so that larger times come first.
     */
    private static final Comparator BY_TIME = new Comparator() {
        public int compare(Object a, Object b) {
            return Long.compare(((SlowRequestStat) b).getResponseTime(), ((SlowRequestStat) a).getResponseTime());
        }
    };

    /**
     * Converts each entry under the lock, so the result is a snapshot that later records do not
     * change.
     */
    public synchronized List getTopSlowRequests() {
        List result = new ArrayList();
        for (int i = 0; i < topSlowRequests.size(); i++) {
            result.add(((SlowRequestStat) topSlowRequests.get(i)).toSlowReqResponseMap());
        }
        return result;
    }

    /** The recorded tag and function timings of the slow requests to the URI (or template). */
    public synchronized List getSlowRequestInvocationData(String uri, String functionName) {
        List result = new ArrayList();
        for (int i = 0; i < topSlowRequests.size(); i++) {
            SlowRequestStat stat = (SlowRequestStat) topSlowRequests.get(i);
            // A slow request matches by URI or by template path; a null or empty function name
            // matches every function. uri must not be null.
            if ((uri.equals(stat.getURI()) || uri.equals(stat.getTemplatePath()))
                    && (functionName == null || functionName.length() == 0 || functionName.equals(stat.getFunctionName()))) {
                result.addAll(stat.toSlowReqResponseInvocationDataMap());
            }
        }
        return result;
    }

    /** Requests per second since the statistics were last reset. */
    public synchronized double getRequestLoad() {
        // Example: 300 requests 60 s after the last reset give 5.0; a zero elapsed time returns 0
        // instead of dividing by zero.
        double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
        return seconds <= 0 ? 0.0 : requestCount / seconds;
    }

    public synchronized double getAverageResponseTime() {
        // Total milliseconds over the request count; 0.0 before the first request.
        return requestCount == 0 ? 0.0 : (double) totalResponseTime / requestCount;
    }

    public synchronized long getRequestCount() {
        return requestCount;
    }

    /**
     * Clears the server-wide counters and the slow list but leaves the per-page statistics.
     */
    public synchronized void reset() {
        startedAt = System.currentTimeMillis();
        requestCount = 0;
        totalResponseTime = 0;
        topSlowRequests.clear();
    }

    public synchronized void resetTopSlowRequests() {
        topSlowRequests.clear();
    }

    /**
     * Empties the whole shared PageStatDictionary, page and cfthread statistics alike, which the
     * average, hit and cumulative reports all read.
     */
    public void resetAvgTopSlowRequests() {
        PageStatDictionary.getInstance().clear();
    }

    public void resetTopSlowThreads() {
    }

    /**
     * Resets only each page's cumulative time, leaving hits and averages.
     */
    public void resetCumulativeServerTimeSpentRequests() {
        for (java.util.Iterator i = PageStatDictionary.getInstance().getAllPageStats(); i.hasNext(); ) {
            ((PageStat) i.next()).resetCumulativeTime();
        }
    }
}
