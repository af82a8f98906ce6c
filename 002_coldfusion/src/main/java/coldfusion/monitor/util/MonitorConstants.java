/*
 * Shared constants for the monitoring code: labels for each kind of request, a separator string,
 * default list sizes and thresholds, a default load-average period, and the admin application's
 * name and path.
 */
package coldfusion.monitor.util;

/**
 * As an interface, every field is implicitly public, static and final, and an implementing class
 * can use the names unqualified.
 */
public interface MonitorConstants
{
    public static final String TEMPLATE_REQUEST = "TEMPLATE REQUEST";

    public static final String EVENT_REQUEST = "EVENT GATEWAY REQUEST";

    public static final String FLASH_REQUEST = "FLASH REMOTING REQUEST";

    public static final String WS_REQUEST = "WEB SERVICE REQUEST";

    public static final String RCFC_REQUEST = "CFC REQUEST";

    public static final String SEP = " : ";

    public static final int DEFAULT_SLOW_REQUEST_COUNT = 20;

    public static final int DEFAULT_AVG_SLOW_REQUEST_COUNT = 20;

    public static final int DEFAULT_SLOW_THREAD_COUNT = 20;

    /**
     * The threshold defaults are plain numbers; this interface does not state their unit.
     */
    public static final long DEFAULT_SLOW_REQUEST_THRESHOLD = 20000L;

    public static final long DEFAULT_AVG_SLOW_REQUEST_THRESHOLD = 20000L;

    public static final long DEFAULT_SLOW_THREAD_THRESHOLD = 20000L;

    public static final long DEFAULT_REQUEST_LOAD_AVG_PERIOD = 60L;

    public static final int DEFAULT_HITCOUNT_COUNT = 20;

    public static final int DEFAULT_HITTHREAD_COUNT = 20;

    public static final int DEFAULT_CUMULATIVESERVERTIME_COUNT = 20;

    public static final int DEFAULT_CUMULATIVESERVERTIME_THREAD_COUNT = 20;

    public static final String ADMINAPP = "cfadmin";

    public static final String ADMINPATH = "/CFIDE/";
}
