/*
 * Declares a server service that reads and updates runtime metrics by string name, and switches
 * cfstat on and off. The constants supply the names for page and database hits, bytes in and out,
 * and average times. They also name queued, running and timed-out counts, both overall and per
 * request type: template, Flash, CFC and web service. getMetric returns Object, so callers must
 * know each metric's type to use it.
 */
package coldfusion.server;

import java.util.Hashtable;

public abstract interface MetricsService
  extends Service
{
  public static final String METRIC_INSTANCE_NAME = "InstanceName";
  public static final String METRIC_PAGE_HITS = "PageHits";
  public static final String METRIC_DB_HITS = "DBHits";
  public static final String METRIC_REQ_QUEUED = "ReqQueued";
  public static final String METRIC_REQ_RUNNING = "ReqRunning";
  /**
   * The stored name is "errorCount", not a "TimedOut" form like the per-type constants, so this is
   * the string that reaches getMetric and updateMetric.
   */
  public static final String METRIC_REQ_TIMEDOUT = "errorCount";
  public static final String METRIC_BYTES_IN = "BytesIn";
  public static final String METRIC_BYTES_OUT = "BytesOut";
  public static final String METRIC_AVG_QUEUE_TIME = "AvgQueueTime";
  public static final String METRIC_AVG_REQ_TIME = "AvgReqTime";
  public static final String METRIC_AVG_DB_TIME = "AvgDBTime";
  public static final String METRIC_CACHE_POPS = "CachePops";
  public static final String METRIC_PERF_MONITOR = "PERF_MONITOR";
  public static final String METRIC_SIMPLE_LOAD = "SIMPLE_LOAD";
  public static final String METRIC_PREV_REQ_TIME = "PREV_REQ_TIME";
  /**
   * The name says windowed, but the value is "AVG_REQ_TIME", which differs from
   * METRIC_AVG_REQ_TIME's "AvgReqTime" only in case and underscores.
   */
  public static final String METRIC_WINDOWED_AVG_REQ_TIME = "AVG_REQ_TIME";
  public static final String METRIC_TEMPLATE_REQ_QUEUED = "TemplateReqQueued";
  public static final String METRIC_TEMPLATE_REQ_RUNNING = "TemplateReqRunning";
  public static final String METRIC_TEMPLATE_REQ_TIMEDOUT = "TemplateReqTimedOut";
  public static final String METRIC_FLASH_REQ_QUEUED = "FlashReqQueued";
  public static final String METRIC_FLASH_REQ_RUNNING = "FlashReqRunning";
  public static final String METRIC_FLASH_REQ_TIMEDOUT = "FlashReqTimedOut";
  public static final String METRIC_CFC_REQ_QUEUED = "CfcReqQueued";
  public static final String METRIC_CFC_REQ_RUNNING = "CfcReqRunning";
  public static final String METRIC_CFC_REQ_TIMEDOUT = "CfcReqTimedOut";
  public static final String METRIC_WEBSERVICE_REQ_QUEUED = "WsReqQueued";
  public static final String METRIC_WEBSERVICE_REQ_RUNNING = "WsReqRunning";
  public static final String METRIC_WEBSERVICE_REQ_TIMEDOUT = "WsReqTimedOut";
  
  public abstract Object getMetric(String name);
  
  /**
   * The value is an int, yet getMetric returns Object, so the interface does not promise that a
   * read gives back an Integer.
   */
  public abstract void updateMetric(String name, int value);
  
  public abstract Hashtable getPerfmonMetrics();
  
  /**
   * Returns a raw Hashtable, so the key and value types are not fixed here.
   */
  public abstract Hashtable getSnapshot();
  
  public abstract void setCfstatEnabled(boolean enabled);
  
  public abstract boolean getCfstatEnabled();
}
