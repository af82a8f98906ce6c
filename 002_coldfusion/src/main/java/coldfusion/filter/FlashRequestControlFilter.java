/*
 * Limits how many requests run through the filter chain at once with a DynamicSemaphore, queueing
 * the rest and answering 503 when a queued request waits past the configured timeout. init
 * publishes the instance through a static field and wakes any thread blocked in
 * waitTillFilterInitialized. After that, the getters and setLimit let other code read and resize
 * the gate. doFilter takes a permit in lock, runs the chain, and releases the permit only if one
 * was taken.
 */
package coldfusion.filter;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class FlashRequestControlFilter
  implements Filter
{
  /**
   * Starting number of permits; setLimit can change it later.
   */
  private final int DEFAULT_LIMIT = 10;
  private DynamicSemaphore gate;
  private int timeouts = 0;

  private static FlashRequestControlFilter me = null;

  private static final Object servletInitializedMutex = new Object();

  public static FlashRequestControlFilter getFlashRequestControlFilter()
  {
    return me;
  }

  public void init(FilterConfig config)
    throws ServletException
  {
    me = this;
    // me is assigned before notifyAll, so a thread woken in waitTillFilterInitialized sees it set.
    this.gate = new DynamicSemaphore(DEFAULT_LIMIT, true);

    synchronized (servletInitializedMutex) {
      servletInitializedMutex.notifyAll();
    }
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    boolean acquired = false;
    try {
      acquired = lock();
      chain.doFilter(request, response);
    } catch (TimeoutException e) {
      processTimeout(response);
    } catch (IOException ioe) {
      throw ioe;
    } catch (ServletException se) {
      throw se;
    } catch (Throwable th) {
      throw new ServletException(th);
    } finally {
      // Under a standard license lock returns false without taking a permit, and a timeout throws
      // before acquired is set, so releasing only on true keeps the permit count balanced.
      if (acquired)
        this.gate.release();
    }
  }

  public void destroy()
  {
  }

  public void setLimit(int newLimit)
  {
    this.gate.setLimit(newLimit);
  }

  public int getLimit() {
    return this.gate.getLimit();
  }

  public int getRequestsQueued() {
    return this.gate.getQueueLength();
  }

  public int getRequestsRunning() {
    // Counts permits in use: a limit of 10 with 3 available means 7 running.
    return this.gate.getLimit() - this.gate.availablePermits();
  }

  public int getRequestsTimedout() {
    return this.timeouts;
  }

  private boolean lock()
    throws InterruptedException, FlashRequestControlFilter.TimeoutException
  {
    if (ServiceFactory.getLicenseService().isStandard())
    {
      return false;
    }

    RuntimeService runtime = ServiceFactory.getRuntimeService();

    // If request timeouts are off or the queue timeout is not positive, the request waits for a
    // permit without limit; otherwise it waits the configured number of seconds.
    long timeout = -1L;
    if (runtime.timeoutRequests()) {
      timeout = runtime.getQueueTimeout();
    }
    if (timeout <= 0L)
    {
      this.gate.acquire();
    } else {
      boolean acquired = this.gate.tryAcquire(timeout, TimeUnit.SECONDS);
      if (!acquired)
      {
        throw new TimeoutException();
      }
    }
    return true;
  }

  private void processTimeout(ServletResponse response) {
    ServiceFactory.getMetricsService().updateMetric("errorCount", 1);

    // A failure to send the 503 is ignored, since the count and the error metric are already
    // updated.
    this.timeouts += 1;
    try {
      if ((response instanceof HttpServletResponse)) {
        ((HttpServletResponse)response).sendError(503, RB.getString(this, "FlashRequestControlFilter.timeout"));
      }
    }
    catch (IOException ioe)
    {
    }
  }

  private class TimeoutException extends Exception {
    public TimeoutException() {
    }
  }

  /**
   * Blocks until init has run; if the wait returns or is interrupted while me is still null, the
   * method calls itself to wait again.
   */
  public static void waitTillFilterInitialized()
  {
    if (me == null)
    {
      synchronized (servletInitializedMutex) {
        try {
          if (me == null)
            servletInitializedMutex.wait();
        }
        catch (InterruptedException localInterruptedException) {
        }
      }
      if (me == null)
        waitTillFilterInitialized();
    }
  }
}
