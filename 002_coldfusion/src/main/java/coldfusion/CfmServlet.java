/*
 * Serves ColdFusion template requests. init wraps the config and publishes the instance for
 * waitTillServletInitialized; on non-Standard licenses it also creates a fair semaphore sized by
 * the runtime "request" queue limit. Each service call installs a fresh FusionContext, may refuse
 * the request early, builds a filter chain for that request, takes a permit from the semaphore and
 * runs the chain. Its finally block gives back the permit only if one was taken and restores the
 * previous context. The getRequest* methods report figures from the same semaphore and return 0
 * when none exists.
 */
package coldfusion;

import coldfusion.debug.LineDebuggerConfig;
import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.BrowserDebugFilter;
import coldfusion.filter.BrowserFilter;
import coldfusion.filter.CachingFilter;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.DreamweaverDebugFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.IpFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.NoCacheFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.filter.RequestThrottleFilter;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.lang.ReportTag;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;

import com.linar.jintegra.Cleaner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CfmServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private ServletConfig servletConfig;
	private static CfmServlet cfmServlet;
	/**
	 * Semaphore that caps concurrent template requests; it stays null on Standard licenses, so the
	 * counters below then read 0.
	 */
	private DynamicSemaphore gate;
	/**
	 * Number of requests that gave up waiting for a permit; only processTimeout increments it.
	 */
	private int timeouts = 0;
	private static final Object servletInitializedMutex = new Object();
	private static final String ENABLE_FCKEDITOR_FILEUPLOAD = "coldfusion.fckupload";

	public static CfmServlet getCfmServlet()
	{
		return cfmServlet;
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		servletConfig = new ServletConfigWrapper(config);
		cfmServlet = this;

		if (!ServiceFactory.getLicenseService().isStandard())
		{
			int requestLimit = ServiceFactory.getRuntimeService().getQueueLimit("request");
			this.gate = new DynamicSemaphore(requestLimit, true);
		}

		LineDebuggerConfig.getInstance().setCtxRoot(config.getServletContext());

		// Wakes threads blocked in waitTillServletInitialized; cfmServlet is already set above, so
		// their loop condition is now false.
		synchronized (servletInitializedMutex)
		{
			servletInitializedMutex.notifyAll();
		}
	}

	/**
	 * Filters are wrapped inside-out: each new filter encloses the chain built so far, so the last
	 * one added runs first and CfincludeFilter runs innermost. For a POST with debugging off, the
	 * outermost order is RequestThrottleFilter, CachingFilter, DatasourceFilter, GlobalsFilter and
	 * so on down to CfincludeFilter.
	 */
	private FusionFilter getFilterChain(ServletRequest request)
	{
		FusionFilter filter = new CfincludeFilter();
		filter = new IpFilter(filter);

		// When the request already carries this ExceptionFilter attribute, ApplicationFilter is
		// left out of the chain.
		if (request.getAttribute("coldfusion.ExceptionFilter.biscuit") == null) 
		{ 
			filter = new ApplicationFilter(filter); 
		}

		if (RequestMonitorFilter.isFilterEnabled()) 
		{ 
			filter = new RequestMonitorFilter(filter); 
		}

		filter = new MonitoringFilter(filter, "TEMPLATE REQUEST");
		filter = new PathFilter(filter, this);

		if (LicenseManager.isSingleIP())
		{ 
			filter = new LicenseFilter(filter); 
		}

		filter = new ExceptionFilter(filter);

		if (ServiceFactory.getDebuggingService().isEnabled())
		{
			if (DreamweaverDebugFilter.isDreamweaver(request))
			{
				filter = new DreamweaverDebugFilter(filter);
			}
			else 
			{
				filter = new BrowserDebugFilter(filter);
			}
		}

		filter = new ClientScopePersistenceFilter(filter);
		filter = new coldfusion.filter.BrowserFilter(filter);
		filter = new NoCacheFilter(filter);
		boolean needsFormScope = true;
		filter = new GlobalsFilter(filter, needsFormScope);
		filter = new DatasourceFilter(filter);
		filter = new CachingFilter(filter);

		if (((HttpServletRequest) request).getMethod().equalsIgnoreCase("POST"))
		{ 
			filter = new RequestThrottleFilter(filter); 
		}

		return filter;
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		FusionContext context = new FusionContext();
		context.setServletObjects(this, request, response);
		FusionContext oldCtx = FusionContext.setCurrent(context);

		// Unless the coldfusion.fckupload system property is "true" in any letter case, servlet
		// paths containing the FCKeditor file manager path, compared in lower case, get a 403
		// before any filter runs.
		if (!Boolean.valueOf(System.getProperty("coldfusion.fckupload","false")).booleanValue())
		{
			HttpServletRequest httpReq = context.getRequest();
			String uri = httpReq.getServletPath();
			uri = uri.toLowerCase();

			if (uri.contains("/fckeditor/editor/filemanager"))
			{
				context.getResponse().sendError(403, RB.getString(this, "CfmServlet.accessDenied"));
				return;
			}
		}

		MonitoringService ms = ServiceFactory.getMonitoringService();
		// While monitoring is set to reject new requests, every URI outside /CFIDE gets a 503.
		if ((ms != null) && (ms.isMonitoringEnabled()) && (ms.isRejectNewRequestsEnabled()))
		{
			HttpServletRequest httpReq = context.getRequest();
			String uri = httpReq.getRequestURI();
			if (!uri.startsWith("/CFIDE"))
			{
				context.getResponse().sendError(503, RB.getString(this, "CfmServlet.busy"));
				return;
			}
		}

		FusionFilter filterChain = getFilterChain(request);

		boolean lockAcquired = false;
		try
		{
			// lock runs inside try so that its TimeoutException reaches the catch below; on
			// timeout lockAcquired stays false, so finally releases nothing.
			lockAcquired = lock(request);
			filterChain.invoke(context);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (ServletException ex)
		{
			throw ex;
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (TimeoutException ex)
		{
			processTimeout(response);
			return;
		}
		catch (Error ex)
		{
			throw ex;
		}
		catch (Throwable ex)
		{
			// Any remaining checked Throwable is wrapped, since service may only throw IOException
			// and ServletException; the clauses above pass those, runtime exceptions and Errors
			// through unchanged.
			throw new ServletException(ex);
		}
		finally
		{
			if (lockAcquired)
			{
				this.gate.release();
			}
			FusionContext.setCurrent(oldCtx);
			// Request-end hooks run after the previous context is restored, whether the chain
			// succeeded, failed or timed out.
			RequestLifecycleListener.onRequestEnd(1, null);
		}
	}

	/**
	 * Returns true only when a permit was taken, and service releases exactly when this returns
	 * true. Standard licenses and /CFIDE requests are not gated, and a gate is created here if
	 * init did not create one. With request timeouts off, or a timeout of 0 or less, the thread
	 * waits indefinitely; otherwise it waits the configured number of seconds, e.g. 60, then
	 * throws TimeoutException.
	 */
	private boolean lock(ServletRequest request) throws InterruptedException, CfmServlet.TimeoutException
	{
		if (ServiceFactory.getLicenseService().isStandard())
		{
			return false;
		}

		if (this.gate == null)
		{
			int requestLimit = ServiceFactory.getRuntimeService().getQueueLimit("request");
			this.gate = new DynamicSemaphore(requestLimit, true);
		}

		if (request instanceof HttpServletRequest)
		{
			HttpServletRequest httpReq = (HttpServletRequest) request;
			String uri = httpReq.getRequestURI();
			if (uri.startsWith("/CFIDE"))
			{
				return false;
			}
		}

		RuntimeService runtime = ServiceFactory.getRuntimeService();
		long timeout = -1L;

		if (runtime.timeoutRequests())
		{ 
			timeout = runtime.getQueueTimeout(); 
		}

		if (timeout <= 0L)
		{
			this.gate.acquire();
		}
		else if (!(this.gate.tryAcquire(timeout, TimeUnit.SECONDS)))
		{
			throw new TimeoutException();
		}

		return true;
	}

	/**
	 * Writes the configured "queue_timeout" error page, resolved to a real path through the
	 * servlet context, in 1024-character chunks. If the page is unset, empty, missing or
	 * unreadable, or an IOException occurs, a 503 with the localized timeout message is sent
	 * instead, and a failure while sending that is ignored.
	 */
	private void processTimeout(ServletResponse response)
	{
		ServiceFactory.getMetricsService().updateMetric("errorCount", 1);

		this.timeouts += 1;

		boolean customErrorSent = false;
		String page = (String) ServiceFactory.getRuntimeService().getErrors().get("queue_timeout");

		String pagePath = this.servletConfig.getServletContext().getRealPath(page);
		if ((page != null) && (page.length() != 0) && (pagePath != null))
		{
			int n;
			File f = new File(pagePath);
			if (f.exists() && f.canRead())
			{
				try
				{
					FileReader in = new FileReader(f);
					try
					{
						PrintWriter out = response.getWriter();
						char[] buf = new char[1024];
						while ((n = in.read(buf)) > 0)
						{
							out.write(buf, 0, n);
						}
						response.flushBuffer();
						customErrorSent = true;
					}
					finally
					{
						in.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}

		if (!customErrorSent)
		{
			HttpServletResponse r = (HttpServletResponse) response;
			try
			{
				r.sendError(503, RB.getString(this, "CfmServlet.timeout"));
			}
			catch (IOException e)
			{
			}
			return;
		}
	}

	public String getServletInfo()
	{
		return "Cfm Servlet build " + Version.getVersionString();
	}

	public ServletConfig getServletConfig()
	{
		return this.servletConfig;
	}

	/**
	 * Changes the permit limit of the live gate; the call has no effect when no gate exists.
	 */
	protected void setRequestLimit(int limit)
	{
		if (this.gate != null)
		{ 
			this.gate.setLimit(limit); 
		}
	}

	public int getRequestLimit()
	{
		if (this.gate == null)
		{ 
			return 0; 
		}
		return this.gate.getLimit();
	}

	public int getRequestsQueued()
	{
		if (this.gate == null)
		{ 
			return 0; 
		}
		return this.gate.getQueueLength();
	}

	public int getRequestsRunning()
	{
		if (this.gate == null)
		{ 
			return 0; 
		}
		// Running count is the limit minus the free permits, e.g. a limit of 10 with 3 available
		// gives 7.
		return this.gate.getLimit() - this.gate.availablePermits();
	}

	public int getRequestsTimedout()
	{
		if (this.gate == null)
		{ 
			return 0; 
		}
		return this.timeouts;
	}

	@Override
	public void destroy()
	{
		// Execute below code only on Windows platform.
		if (!SystemInfo.isWindows())
		{
			return;
		}

		// Shut down the report engine if a report was run.
		try
		{
			if (ReportTag.reportCalled)
			{
				CFLogs.SERVER_LOG.debug(RB.getString(this, "coldfusion.cfcrystal.shutdown"));
				ReportTag tag = new ReportTag();
				tag.shutdown();
			}
		}
		catch (Exception e)
		{
		}

		// Release COM objects through the native library.
		try
		{
			// Catching Throwable also absorbs an UnsatisfiedLinkError when the native library is
			// absent, so shutdown continues.
			System.loadLibrary("ntvinv");

			CFLogs.SERVER_LOG.debug(RB.getString(this, "coldfusion.com.release"));
			Cleaner.releaseAll();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Signals that lock gave up waiting; it never leaves service, which answers it through
	 * processTimeout.
	 */
	private class TimeoutException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public TimeoutException() 
		{
		}
	}

	/**
	 * Blocks until init has published the servlet; the while loop re-checks after each wakeup, and
	 * interrupts are swallowed so the wait continues.
	 */
	public static void waitTillServletInitialized()
	{
		if (cfmServlet == null)
		{
			synchronized (servletInitializedMutex)
			{
				while (cfmServlet == null)
				{
					try
					{
						servletInitializedMutex.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}
}
