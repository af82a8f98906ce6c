/*
 * Collects summed servlet-container counters from the platform MBean server. collectMetrics
 * queries each MBean kind by name pattern, adds each named attribute up across every matching
 * MBean, and then replaces both result maps at once. The getters return whichever maps the last
 * successful collection produced, which are empty before the first one.
 */
package coldfusion.server.tomcat.metrics;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the servlet container's counters from its MBeans: thread pools (maxThreads,
 * currentThreadCount, currentThreadsBusy), request processors (processingTime, requestCount,
 * errorCount, bytesReceived, bytesSent) and session managers (activeSessions), each summed over
 * the MBeans of its kind.
 */
public class TomcatMetrics {

    private static final String[] THREAD_POOL = {"maxThreads", "currentThreadCount", "currentThreadsBusy"};
    private static final String[] REQUESTS = {"processingTime", "requestCount", "errorCount", "bytesReceived", "bytesSent"};
    private static final String[] SESSIONS = {"activeSessions"};

    /**
     * Replaced as whole maps and never modified after being published, so readers can keep a
     * returned map without locking it.
     */
    private Map<String, Object> metrics = new HashMap<String, Object>();
    private Map<String, Object> sessionMetrics = new HashMap<String, Object>();

    public synchronized void collectMetrics() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Filled into new maps and swapped in at the end. If a query throws, the maps from the
        // previous collection stay in place.
        Map<String, Object> collected = new HashMap<String, Object>();
        // The domain wildcard matches ThreadPool MBeans in any JMX domain, whatever the
        // container's domain name is.
        sum(server, "*:type=ThreadPool,*", THREAD_POOL, collected);
        sum(server, "*:type=GlobalRequestProcessor,*", REQUESTS, collected);
        Map<String, Object> sessions = new HashMap<String, Object>();
        sum(server, "*:type=Manager,*", SESSIONS, sessions);
        metrics = collected;
        sessionMetrics = sessions;
    }

    public synchronized Map<String, Object> getMetrics() {
        return metrics;
    }

    public synchronized Map<String, Object> getSessionMetrics() {
        return sessionMetrics;
    }

    /**
     * For example, two request processors with bytesSent of 100 and 250 put 350 into the map. A
     * missing or non-numeric attribute throws and aborts the whole collection.
     */
    private static void sum(MBeanServer server, String pattern, String[] attributes, Map<String, Object> into) throws Exception {
        for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
            for (String attribute : attributes) {
                long value = ((Number) server.getAttribute(name, attribute)).longValue();
                Number before = (Number) into.get(attribute);
                into.put(attribute, Long.valueOf(before == null ? value : before.longValue() + value));
            }
        }
    }
}
