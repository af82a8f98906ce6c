/*
 * Acts as a minimal metrics service that counts only "errorCount" updates and reports only that
 * count. Every other metric, snapshot or cfstat request throws ServiceNotAvailableException, and
 * the lifecycle methods do nothing.
 */
package coldfusion.server.j2ee;

import coldfusion.server.MetricsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.util.Hashtable;

/** * This is a dummy implementation of the Metrics service. * It specifically provides support for errorCount metrics * only. */


public class CFMetricsService extends ServiceBase implements MetricsService {
  /**
   * Holds the errorCount tally, raised by one on each errorCount update.
   */
  private int timeouts;

  public CFMetricsService() {
    this.timeouts = 0;
  }

  public void updateMetric(String metricName, int delta) {
    // The delta argument is not used, so updateMetric("errorCount", 5) adds 1, and any other name
    // is dropped without error.
    if ("errorCount".equals(metricName))
      this.timeouts += 1;
  }

  public Object getMetric(String metricName) {
    if ("errorCount".equals(metricName)) {
      // Boxed on each call, so the caller gets the count as it stood at that moment.
      return Integer.valueOf(this.timeouts);
    }
    throw new ServiceFactory.ServiceNotAvailableException("metrics");
  }

  public Hashtable getPerfmonMetrics() {
    throw new ServiceFactory.ServiceNotAvailableException("metrics");
  }

  public Hashtable getSnapshot() {
    throw new ServiceFactory.ServiceNotAvailableException("metrics");
  }

  public void start()
    throws ServiceException
  {
  }

  public void restart()
    throws ServiceException
  {
  }

  public void stop()
    throws ServiceException
  {
  }

  public void load()
    throws ServiceException
  {
  }

  public void store()
    throws ServiceException
  {
  }

  public int getStatus()
  {
    // Returns 1 whatever start or stop calls came before.
    return 1;
  }

  public void setCfstatEnabled(boolean enable) {
    throw new ServiceFactory.ServiceNotAvailableException("metrics");
  }

  public boolean getCfstatEnabled() {
    throw new ServiceFactory.ServiceNotAvailableException("metrics");
  } }
