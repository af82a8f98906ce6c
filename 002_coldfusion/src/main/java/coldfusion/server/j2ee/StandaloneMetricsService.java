/*
 * Keeps running totals of request, database and queue times under this object's monitor, fed by
 * updateMetric. getSnapshot merges those totals with live gate counts from the servlets and byte
 * totals from the shared TomcatMetrics into a fresh Hashtable on each call. The config map is read
 * by load from configFile and written back by store, and must be loaded before start or before any
 * cfstat call reads it. startCfstat and stopCfstat own cfstatSocket under the same monitor. run
 * accepts clients on that socket, and answer serves each client with snapshots and single metrics.
 */
package coldfusion.server.j2ee;

import coldfusion.CfmServlet;
import coldfusion.filter.FlashRequestControlFilter;
import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.MetricsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.tomcat.metrics.TomcatMetrics;
import coldfusion.tools.CfstatConstants;
import coldfusion.util.IPAddressUtils;
import coldfusion.xml.rpc.CFCServlet;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The metrics service of a standalone server. The request pipeline reports page hits with their
 * times (MonitoringFilter), database hits with theirs and errors through updateMetric; running,
 * queued and timed-out requests are read from the gates of the template, CFC, web service and
 * Flash servlets, and bytes in and out from the servlet container. While cfstat is enabled
 * (cfstat.enabled of neo-metric.xml) a listener on cfstat.port (CfstatConstants.DEFAULT_PORT when
 * absent, a free one when 0) answers CfstatClient: PING, SNAPSHOT, and METRIC followed by a
 * metric's name.
 */
public class StandaloneMetricsService extends ServiceBase implements MetricsService, CfstatConstants, Runnable {

    private final File configFile;
    private final TomcatMetrics container;
    private ConfigMap config;
    /**
     * Totals since start, guarded by this. The averages are these sums divided by their hit
     * counts, and prevReqTime holds the time of the most recent page.
     */
    private long pageHits, reqTime, dbHits, dbTime, queueHits, queueTime, errors, prevReqTime;
    /** Request times of the last WINDOW pages, for the windowed average. */
    private final long[] window = new long[WINDOW];
    /**
     * A compile-time constant, so the window array above already has length 10 even though this
     * field is declared after it.
     */
    private static final int WINDOW = 10;
    /**
     * Non-null only while a listener is open. startCfstat and stopCfstat set and clear it under
     * the monitor.
     */
    private ServerSocket cfstatSocket;

    public StandaloneMetricsService(File configFile, TomcatMetrics container) {
        this.configFile = configFile;
        this.container = container;
    }

    public void load() throws ServiceException {
        try {
            // Any failure, whether IO or a wrong type, is wrapped as ServiceException, and config
            // then stays unset.
            config = (ConfigMap) deserialize(configFile);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void store() throws ServiceException {
        serialize(config, configFile);
    }

    public void start() throws ServiceException {
        // getCfstatEnabled reads config, so load must already have run.
        super.start();
        if (getCfstatEnabled()) {
            startCfstat();
        }
    }

    public void stop() throws ServiceException {
        super.stop();
        // Closing the socket makes the blocked accept in run fail, which ends the listener thread.
        stopCfstat();
    }

    /**
     * PageHits, DBHits and AvgQueueTime count one hit that took value milliseconds; errorCount
     * counts one error. Running and queued requests are read from the servlets, not counted here.
     */
    public synchronized void updateMetric(String name, int value) {
        if (METRIC_PAGE_HITS.equals(name)) {
            pageHits++;
            reqTime += value;
            prevReqTime = value;
            // The slot is the hit count after incrementing, mod 10, so the 1st hit goes to slot 1,
            // the 10th to slot 0, and the 11th overwrites slot 1. The window therefore always
            // holds the last ten times.
            window[(int) (pageHits % WINDOW)] = value;
        } else if (METRIC_DB_HITS.equals(name)) {
            dbHits++;
            dbTime += value;
        } else if (METRIC_AVG_QUEUE_TIME.equals(name)) {
            queueHits++;
            queueTime += value;
        } else if (METRIC_REQ_TIMEDOUT.equals(name)) {
            // Timed-out reports are the only thing counted as errors. Names other than these four
            // are ignored.
            errors++;
        }
    }

    /** A metric of the snapshot, or of the load figures, by its name in any case; null if unknown. */
    public Object getMetric(String name) {
        // getSnapshot takes the lock by itself, so it is called before this block to avoid nesting
        // the lock.
        Hashtable snapshot = getSnapshot();
        synchronized (this) {
            snapshot.put(METRIC_PREV_REQ_TIME, Integer.valueOf((int) prevReqTime));
            long sum = 0;
            for (int i = 0; i < WINDOW; i++) {
                sum += window[i];
            }
            // The divisor is the hit count capped at 10 and at least 1. For example, 3 hits of 10,
            // 20 and 30 ms sum to 60 and give 60/3 = 20, and with no hits the result is 0/1 = 0.
            snapshot.put(METRIC_WINDOWED_AVG_REQ_TIME, Integer.valueOf((int) (sum / Math.max(1, Math.min(pageHits, WINDOW)))));
        }
        // The load is running plus queued. Both are always put by getSnapshot as Integers, so
        // these casts hold.
        snapshot.put(METRIC_SIMPLE_LOAD, Integer.valueOf(((Integer) snapshot.get(METRIC_REQ_RUNNING)).intValue() + ((Integer) snapshot.get(METRIC_REQ_QUEUED)).intValue()));
        // A linear scan that ignores case and returns the first key that matches. A null return is
        // what answer reports to the client as an unknown metric.
        for (Iterator i = snapshot.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The counters of the perfmon client, as decimal strings. */
    public Hashtable getPerfmonMetrics() {
        Hashtable snapshot = getSnapshot();
        Hashtable perfmon = new Hashtable();
        // All ten names are always put by getSnapshot, so none of them comes out as the string
        // "null".
        String[] names = { METRIC_PAGE_HITS, METRIC_REQ_QUEUED, METRIC_DB_HITS, METRIC_REQ_RUNNING, METRIC_REQ_TIMEDOUT,
                METRIC_BYTES_IN, METRIC_BYTES_OUT, METRIC_AVG_QUEUE_TIME, METRIC_AVG_DB_TIME, METRIC_AVG_REQ_TIME };
        for (int i = 0; i < names.length; i++) {
            perfmon.put(names[i], String.valueOf(snapshot.get(names[i])));
        }
        return perfmon;
    }

    /** All counters now; values are Integers (the instance name a String), as cfstat reads them. */
    public Hashtable getSnapshot() {
        Hashtable s = new Hashtable();
        String instance;
        try {
            // The host name is looked up on every snapshot. If the lookup fails, the local IP from
            // IPAddressUtils is used instead.
            instance = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            instance = IPAddressUtils.getLocalHostIP();
        }
        s.put(METRIC_INSTANCE_NAME, instance);
        // All counters are read under one lock, so each average pairs a total with the hit count
        // that matches it. For example, 250 ms over 3 hits gives 83 by integer division.
        synchronized (this) {
            s.put(METRIC_PAGE_HITS, Integer.valueOf((int) pageHits));
            s.put(METRIC_DB_HITS, Integer.valueOf((int) dbHits));
            s.put(METRIC_REQ_TIMEDOUT, Integer.valueOf((int) errors));
            s.put(METRIC_AVG_REQ_TIME, Integer.valueOf((int) (pageHits == 0 ? 0 : reqTime / pageHits)));
            s.put(METRIC_AVG_DB_TIME, Integer.valueOf((int) (dbHits == 0 ? 0 : dbTime / dbHits)));
            s.put(METRIC_AVG_QUEUE_TIME, Integer.valueOf((int) (queueHits == 0 ? 0 : queueTime / queueHits)));
        }
        // Always 0, since no cache counter is kept here.
        s.put(METRIC_CACHE_POPS, Integer.valueOf(0));
        // Each servlet is found through its static getter and may be null before it is
        // initialised. Its gates then report 0.
        CfmServlet template = CfmServlet.getCfmServlet();
        put(s, METRIC_TEMPLATE_REQ_QUEUED, template == null ? 0 : template.getRequestsQueued());
        put(s, METRIC_TEMPLATE_REQ_RUNNING, template == null ? 0 : template.getRequestsRunning());
        put(s, METRIC_TEMPLATE_REQ_TIMEDOUT, template == null ? 0 : template.getRequestsTimedout());
        CFCServlet cfc = CFCServlet.getCFCServlet();
        put(s, METRIC_CFC_REQ_QUEUED, cfc == null ? 0 : cfc.getCFCRequestsQueued());
        put(s, METRIC_CFC_REQ_RUNNING, cfc == null ? 0 : cfc.getCFCRequestsRunning());
        put(s, METRIC_CFC_REQ_TIMEDOUT, cfc == null ? 0 : cfc.getCFCRequestsTimedout());
        put(s, METRIC_WEBSERVICE_REQ_QUEUED, cfc == null ? 0 : cfc.getWebServiceRequestsQueued());
        put(s, METRIC_WEBSERVICE_REQ_RUNNING, cfc == null ? 0 : cfc.getWebServiceRequestsRunning());
        put(s, METRIC_WEBSERVICE_REQ_TIMEDOUT, cfc == null ? 0 : cfc.getWebServiceRequestsTimedout());
        FlashRequestControlFilter flash = FlashRequestControlFilter.getFlashRequestControlFilter();
        put(s, METRIC_FLASH_REQ_QUEUED, flash == null ? 0 : flash.getRequestsQueued());
        put(s, METRIC_FLASH_REQ_RUNNING, flash == null ? 0 : flash.getRequestsRunning());
        put(s, METRIC_FLASH_REQ_TIMEDOUT, flash == null ? 0 : flash.getRequestsTimedout());
        // The per-kind values are put first, because sum casts the entries already in the table to
        // Integer.
        put(s, METRIC_REQ_QUEUED, sum(s, METRIC_TEMPLATE_REQ_QUEUED, METRIC_CFC_REQ_QUEUED, METRIC_WEBSERVICE_REQ_QUEUED, METRIC_FLASH_REQ_QUEUED));
        put(s, METRIC_REQ_RUNNING, sum(s, METRIC_TEMPLATE_REQ_RUNNING, METRIC_CFC_REQ_RUNNING, METRIC_WEBSERVICE_REQ_RUNNING, METRIC_FLASH_REQ_RUNNING));
        long in = 0, out = 0;
        try {
            // Refreshes the shared container before reading. Any failure, such as a missing
            // attribute, leaves both byte counts at 0 and is only logged at debug level.
            container.collectMetrics();
            Map data = container.getMetrics();
            in = data.get("bytesReceived") == null ? 0 : ((Number) data.get("bytesReceived")).longValue();
            out = data.get("bytesSent") == null ? 0 : ((Number) data.get("bytesSent")).longValue();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.debug(e);
        }
        // The long totals are narrowed to int here, to match the other Integer values.
        put(s, METRIC_BYTES_IN, (int) in);
        put(s, METRIC_BYTES_OUT, (int) out);
        return s;
    }

    private static void put(Hashtable s, String name, int value) {
        s.put(name, Integer.valueOf(value));
    }

    /**
     * Every name must already be in the table as an Integer, otherwise this throws.
     */
    private static int sum(Hashtable s, String... names) {
        int sum = 0;
        for (int i = 0; i < names.length; i++) {
            sum += ((Integer) s.get(names[i])).intValue();
        }
        return sum;
    }

    /** Switches the cfstat listener on or off, and keeps the choice in neo-metric.xml. */
    public void setCfstatEnabled(boolean enabled) {
        // The map is changed before storing. A failure in store or in startCfstat surfaces as
        // ServiceNotAvailableException.
        config.put("cfstat.enabled", Boolean.valueOf(enabled));
        try {
            store();
            if (enabled) {
                startCfstat();
            } else {
                stopCfstat();
            }
        } catch (ServiceException e) {
            throw new ServiceFactory.ServiceNotAvailableException("metrics");
        }
    }

    public boolean getCfstatEnabled() {
        Object enabled = config.get("cfstat.enabled");
        // A missing key counts as enabled. Any other value goes through Cast._boolean.
        return enabled == null || coldfusion.runtime.Cast._boolean(enabled);
    }

    private synchronized void startCfstat() throws ServiceException {
        // Repeated starts are ignored while a socket is open.
        if (cfstatSocket != null) {
            return;
        }
        Object port = config.get("cfstat.port");
        try {
            // The socket is bound only to the address IPAddressUtils reports, with a backlog of
            // 50. A port value that is not a Number fails with ClassCastException and is wrapped.
            cfstatSocket = new ServerSocket(port == null ? DEFAULT_PORT : ((Number) port).intValue(), 50,
                    InetAddress.getByName(IPAddressUtils.getLocalHostIP()));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        Thread listener = new Thread(this, "cfstat listener");
        // A daemon thread, so the listener does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        // getLocalPort shows the port actually bound, which matters when the configured port is 0.
        CFLogs.SERVER_LOG.info("cfstat listens on port " + cfstatSocket.getLocalPort());
    }

    private synchronized void stopCfstat() {
        if (cfstatSocket != null) {
            try {
                cfstatSocket.close();
            } catch (Exception e) {
            }
            // Cleared even if close fails, so a later startCfstat opens a fresh socket.
            cfstatSocket = null;
        }
    }

    /** Accepts cfstat clients until the listener is closed; each is answered on a thread of its own. */
    public void run() {
        // The socket is captured once, so this loop ends only when its own socket closes, even if
        // a restart has set a new one.
        ServerSocket server = cfstatSocket;
        while (server != null && !server.isClosed()) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        answer(client);
                    }
                }, "cfstat client");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // closed by stopCfstat
            }
        }
    }

    /** Answers the client's commands until it hangs up. */
    private void answer(Socket client) {
        // try-with-resources closes the client socket on hang-up and on any error.
        try (Socket s = client) {
            // Building the input stream blocks until the client's serialization header arrives, so
            // the client must open its output stream before it waits to read.
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            while (true) {
                int command;
                try {
                    // An EOF that arrives where a command is expected is the normal end of the
                    // session.
                    command = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                if (command == COMMAND_PING) {
                    out.writeInt(STATUS_OK);
                    Object pullfreq = config.get("cfmetrics.pullfreq");
                    // Reports 0 when cfmetrics.pullfreq is absent or is not a number.
                    out.writeInt(pullfreq instanceof Number ? ((Number) pullfreq).intValue() : 0);
                } else if (command == COMMAND_SNAPSHOT) {
                    out.writeInt(STATUS_OK);
                    out.writeObject(getSnapshot());
                } else if (command == COMMAND_METRIC) {
                    // A METRIC command is followed by the metric name, written with writeUTF.
                    String name = in.readUTF();
                    Object value = getMetric(name);
                    if (value == null) {
                        out.writeInt(STATUS_ERROR);
                        out.writeUTF("Unknown metric: " + name);
                    } else {
                        out.writeInt(STATUS_OK);
                        out.writeObject(value);
                    }
                } else {
                    out.writeInt(STATUS_ERROR);
                    out.writeUTF("Unknown command: " + command);
                }
                // reset drops the stream's table of objects already written, so the table does not
                // grow over a long session and each reply is sent as a full copy.
                out.reset();
                out.flush();
            }
        } catch (Exception e) {
            // Any other IO or serialization error ends only this client's session.
            CFLogs.SERVER_LOG.debug(e);
        }
    }
}
