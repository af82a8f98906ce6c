/*
 * Builds the timing reports a monitor client asks for. Slow-request lists and counters are passed
 * on to the TimingRequestMonitor given at construction. The top-page reports rank a snapshot of
 * the shared PageStatDictionary: each copies the statistics, sorts them with one descending
 * comparator and turns the first 20 into response maps. Collections.sort is stable, so ties keep
 * the dictionary's iteration order.
 */
package coldfusion.monitor.timing;

import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.ThreadStat;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The timing reports, read from the TimingRequestMonitor and the page statistics. */
public class TimingRequestStats {
    /**
     * Length of every top-page report.
     */
    private static final int TOP = 20;

    private final TimingRequestMonitor monitor;

    public TimingRequestStats(TimingRequestMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Drains the iterator into a list before sorting; with fewer than TOP statistics all are
     * returned. Example: 35 pages give the 20 highest, 5 pages give all 5.
     */
    private static List topPages(Iterator stats, final Comparator order) {
        List pages = new ArrayList();
        while (stats.hasNext()) pages.add(stats.next());
        Collections.sort(pages, order);
        List result = new ArrayList();
        for (int i = 0; i < pages.size() && i < TOP; i++) result.add(((PageStat) pages.get(i)).toResponseMap());
        return result;
    }

    /**
     * All three comparators put the larger value first by comparing b to a.
     */
    private static final Comparator BY_AVG_TIME = new Comparator() {
        public int compare(Object a, Object b) {
            return Double.compare(((PageStat) b).getAvgResponseTime(), ((PageStat) a).getAvgResponseTime());
        }
    };

    private static final Comparator BY_HITS = new Comparator() {
        public int compare(Object a, Object b) {
            return Long.compare(((PageStat) b).getTotalHitCount(), ((PageStat) a).getTotalHitCount());
        }
    };

    private static final Comparator BY_CUMULATIVE_TIME = new Comparator() {
        public int compare(Object a, Object b) {
            return Double.compare(((PageStat) b).getCumulativeTime(), ((PageStat) a).getCumulativeTime());
        }
    };

    public List getTopSlowRequests() {
        return monitor.getTopSlowRequests();
    }

    public List getAvgTopSlowRequests() {
        return topPages(PageStatDictionary.getInstance().getAllPageStats(), BY_AVG_TIME);
    }

    /**
     * The cfthread statistics, ranked by average response time just like the pages.
     */
    public List getTopSlowThreads() {
        return topPages(PageStatDictionary.getInstance().getAllThreadStats(), BY_AVG_TIME);
    }

    public List getTopHitCounts() {
        return topPages(PageStatDictionary.getInstance().getAllPageStats(), BY_HITS);
    }

    public List getTopCumulativeServerTimeSpent() {
        return topPages(PageStatDictionary.getInstance().getAllPageStats(), BY_CUMULATIVE_TIME);
    }

    public List getSlowRequestInvocationData(String uri, String functionName) {
        return monitor.getSlowRequestInvocationData(uri, functionName);
    }

    /** The recorded calls of the pages (matched by URI or template path), over all their runs. */
    public List getAverageSlowRequestInvocationData(String uri, String functionName) {
        List result = new ArrayList();
        for (Iterator i = PageStatDictionary.getInstance().getAllPageStats(); i.hasNext(); ) {
            PageStat stat = (PageStat) i.next();
            // Same matching rule as the slow-request version: URI or template path, with a null or
            // empty function name matching every function; uri must not be null.
            if ((uri.equals(stat.getURI()) || uri.equals(stat.getTemplatePath()))
                    && (functionName == null || functionName.length() == 0 || functionName.equals(stat.getFunctionName()))) {
                // Collects the invocation lists of every matching page, one after another.
                result.addAll(stat.getInvocationData().getInvocations());
            }
        }
        return result;
    }

    public List getSlowThreadInvocationData(String templatePath, int lineNo) {
        ThreadStat stat = PageStatDictionary.getInstance().findThreadStat(templatePath, lineNo);
        // An unknown template and line give an empty list rather than null.
        return stat == null ? new ArrayList() : stat.getInvocationData().getInvocations();
    }

    public Map getHitCountStats() {
        Map map = new Struct();
        // The monitor's server-wide request count since its last reset, not a sum of page hits.
        map.put("TOTALHITCOUNT", Long.valueOf(monitor.getRequestCount()));
        return map;
    }

    public double getRequestLoad() {
        return monitor.getRequestLoad();
    }

    public double getAverageResponseTime() {
        return monitor.getAverageResponseTime();
    }

    public Map getCurrentReportsSize() {
        Map map = new Struct();
        // Counts the entries of the converted slow list, which is bounded by slowRequestsCount.
        map.put("TOPSLOWREQUESTCNT", Long.valueOf(monitor.getTopSlowRequests().size()));
        return map;
    }
}
