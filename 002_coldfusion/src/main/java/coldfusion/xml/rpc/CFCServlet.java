/*
 * Serves HTTP requests for components, routing each to one of three filter chains. Direct
 * component calls get a full CFC chain, GET requests whose query is wsdl or wsdl2 get a WSDL
 * chain, and SOAP POSTs get an Axis chain. Every request runs under a new remoting FusionContext.
 * Outside standard licensing it also runs under a gate that caps concurrent CFC or web service
 * requests and can time out with a 503. init publishes the single instance through a static field,
 * creates the skeleton output directory, starts the Axis and Axis2 delegate servlets and wakes
 * threads blocked in waitTillServletInitialized. The remaining public methods expose gate limits
 * and counts for monitoring.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.AxisFilter;
import coldfusion.filter.BrowserDebugFilter;
import coldfusion.filter.BrowserFilter;
import coldfusion.filter.CFCFlushFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.ComponentFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.DreamweaverDebugFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.IPFilterUtils;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.NoCacheFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.license.LicenseManager;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CFCServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Query strings marking a WSDL request, compared ignoring case against the whole query string.
	 */
	private static final String WSDL = "wsdl";

	private static final String WSDL2 = "wsdl2";

	/**
	 * Assigned in init and read by getCFCServlet and waitTillServletInitialized; null until init
	 * runs.
	 */
	private static CFCServlet cfcServlet;

	/**
	 * Both gates stay null under a standard license, which is why every monitoring accessor below
	 * checks for null.
	 */
	private DynamicSemaphore cfcGate;

	private DynamicSemaphore webserviceGate;

	/**
	 * Timeout counters are raised only in processTimeout and read only by the monitoring getters.
	 */
	private int cfcTimeouts = 0;

	private int wsTimeouts = 0;

	private CFAxisServlet cfAxisServlet;

	private CFAxis2Servlet cfAxis2Servlet;

	/**
	 * Monitor that waitTillServletInitialized waits on and init notifies once setup is done.
	 */
	private static final Object servletInitializedMutex = new Object();

	public static CFCServlet getCFCServlet() {
		return cfcServlet;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(new ServletConfigWrapper(config));

		cfcServlet = this;

		ServletContext application = getServletConfig().getServletContext();
		String web_inf = application.getRealPath("/WEB-INF");
		// getRealPath gives null when the web application has no directory on disk, and then there
		// is nowhere to write skeletons.
		if (web_inf == null) {
			throw new ServletException(RB.getString(this,
					"CFCServlet.NoWEBINF"));
		}

		File dir = new File(web_inf + File.separator + "cfc-skeletons");
		dir.mkdirs();
		// Publishes the path of WEB-INF/cfc-skeletons as a context attribute; mkdirs leaves an
		// existing directory as it is.
		application.setAttribute("coldfusion.xml.rpc.CFCServlet.outputdir",
				dir.getPath());

		cfAxisServlet = new CFAxisServlet();
		// The delegate servlets are initialised with the original config, not the wrapper handed
		// to super.init.
		cfAxisServlet.init(config);

		cfAxis2Servlet = new CFAxis2Servlet();
		cfAxis2Servlet.init(config);

		if (!ServiceFactory.getLicenseService().isStandard()) {
			RuntimeService runtime = ServiceFactory.getRuntimeService();
			// Gate sizes come from the runtime's cfc and webservice queue limits.
			cfcGate = new DynamicSemaphore(runtime.getQueueLimit("cfc"), true);
			webserviceGate = new DynamicSemaphore(runtime
					.getQueueLimit("webservice"), true);
		}

		// Notify those waiting for servlet to be initialized
		// @see waitTillServletInitialized
		synchronized (servletInitializedMutex) {
			// Waiters are woken only after the delegates and gates exist.
			servletInitializedMutex.notifyAll();
		}
	}

	/**
	 * Creates a remoting FusionContext for the filter chain invocation.
	 * 
	 * @param request
	 * @param response
	 * @return FusionContext
	 */
	private FusionContext getFusionContext(ServletRequest request,
			ServletResponse response) {
		FusionContext context = new FusionContext();
		context.setServletObjects(this, request, response);
		context.setIsRemoting(true);
		return context;
	}

	/**
	 * Invokes the filter chain, holding the CFC or web service gate while it
	 * runs.
	 * 
	 * @param filter
	 * @param context
	 * @param isWebService
	 * @throws ServletException
	 * @throws IOException
	 */
	private void invoke(FusionFilter filter, FusionContext context,
			boolean isWebService) throws ServletException, IOException {
		// The thread's earlier context is kept so the finally block can restore it.
		FusionContext oldCtx = FusionContext.setCurrent(context);
		boolean lockAcquired = false;
		try {
			// The gate is taken inside try so a timeout reaches the TimeoutException branch;
			// lockAcquired then stays false and nothing is released that was not taken.
			lockAcquired = lock(isWebService);
			filter.invoke(context);
		} catch (IOException ex) {
			throw ex;
		} catch (ServletException ex) {
			throw ex;
		} catch (TimeoutException ex) {
			// A queue timeout is answered with a 503 instead of an exception, and the filter chain
			// never runs.
			processTimeout(isWebService, context
					.getResponse());
			return;
		} catch (Throwable ex) {
			throw new ServletException(ex);
		} finally {
			// Only a permit actually taken is returned, and to the gate that matches isWebService.
			if (lockAcquired) {
				if (isWebService)
					webserviceGate.release();
				else
					cfcGate.release();
			}
			FusionContext.setCurrent(oldCtx);
			// Runs after every request, including timeouts and failures.
			RequestLifecycleListener.onRequestEnd(2, null);
		}
	}

	private boolean lock(boolean isWebservice) throws InterruptedException,
			TimeoutException {

		// Standard licensing has no gates, so the caller gets false and releases nothing.
		if (ServiceFactory.getLicenseService().isStandard())
			return false;

		RuntimeService runtime = ServiceFactory.getRuntimeService();
		long timeout = -1;

		// timeout stays -1 unless request timeouts are on, and any value of zero or below means an
		// unbounded wait; a queue timeout of 30 makes tryAcquire wait up to 30 seconds before
		// TimeoutException.
		if (runtime.timeoutRequests())
			timeout = runtime.getQueueTimeout();

		DynamicSemaphore gate = isWebservice ? webserviceGate : cfcGate;

		if (timeout <= 0) {
			gate.acquire();
		} else if (!gate.tryAcquire(timeout, TimeUnit.SECONDS))
			throw new TimeoutException();

		return true;
	}

	private void processTimeout(boolean isWebservice,
			HttpServletResponse response) {
		// Each timeout counts as an error in the metrics service as well as in the per-kind
		// counter.
		ServiceFactory.getMetricsService().updateMetric("errorCount", 1);

		String msg;

		if (isWebservice) {
			wsTimeouts++;
			msg = RB.getString(this, "CFCServet.webserviceTimeout");
		} else {
			cfcTimeouts++;
			msg = RB.getString(this, "CFCServet.cfcTimeout");
		}

		try {
			response.sendError(503, msg);
		} catch (IOException e) {
		}
	}

	/**
	 * Delegates the GET request to the Axis servlet.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doAxisGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		cfAxisServlet.doGet(request, response);
	}

	public void doAxis2Get(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		cfAxis2Servlet.doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String query = Utils.getQueryString(request);

		// Only a query that is exactly wsdl or wsdl2, ignoring case, counts: ?WSDL takes the WSDL
		// chain and the web service gate, any other GET takes the CFC chain and the CFC gate.
		boolean isWebService = WSDL.equalsIgnoreCase(query)
				|| WSDL2.equalsIgnoreCase(query);

		FusionFilter filter;
		if (isWebService) {
			// WSDL request
			filter = getWSDLFilterChain();// medium filter chain
		} else {
			filter = getCFCFilterChain(request); // large filter chain
		}

		// Invoke the CFC filter chain
		FusionContext fusionContext = getFusionContext(request, response);

		// For a non-WSDL request, verify that the client IP address has
		// administrator access
		if (!isWebService) {
			// The admin access check applies only to direct component calls and runs before any
			// gate is taken.
			IPFilterUtils.checkAdminAccess(fusionContext.getRequest());
		}

		invoke(filter, fusionContext, isWebService);
	}

	/**
	 * Delegates the POST request to the Axis servlet.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doAxisPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		cfAxisServlet.doPost(request, response);
	}

	public void doAxis2Post(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		cfAxis2Servlet.doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String query = Utils.getQueryString(request);
		// A POST counts as a web service call when the query marks WSDL, a SOAPAction header is
		// present or the Content-Type contains application/soap+xml, as SOAP 1.2 sends; otherwise
		// it is a direct component call.
		boolean isWebService = WSDL.equalsIgnoreCase(query)
				|| WSDL2.equalsIgnoreCase(query)
				|| request.getHeader("SOAPAction") != null
				|| (null != request.getHeader("Content-Type") && request
						.getHeader("Content-Type").contains(
								"application/soap+xml"));

		FusionFilter filter;
		if (!isWebService) {
			filter = getCFCFilterChain(request);// large filter chain
		} else {
			// Web service request
			filter = getAxisFilterChain(2);// small filter chain
		}

		// Invoke the filter chain
		FusionContext fusionContext = getFusionContext(request, response);
		// For a non-web-service request, verify that the client IP address
		// has administrator access
		if (!isWebService) {
			IPFilterUtils.checkAdminAccess(fusionContext.getRequest());
		}

		invoke(filter, fusionContext, isWebService);

	}

	/**
	 * @return the filter chain that needs be executed whenever a CFC request
	 *         comes.
	 * @param request
	 */
	private FusionFilter getCFCFilterChain(ServletRequest request) {

		// The chain is built from the innermost filter outward;
		// ComponentFilter executes the CFC.

		FusionFilter filter = new ComponentFilter();
		filter = new ApplicationFilter(filter, 3);

		if (RequestMonitorFilter.isFilterEnabled()) {
			// A new chain is built for every request, so optional filters follow the settings in
			// force at that moment.
			filter = new RequestMonitorFilter(filter);
		}

		// executes the browser debug or dreamweaver debug
		// if debugging is enabled
		if (ServiceFactory.getDebuggingService().isEnabled()) {
			// Is the request from dreamweaver
			if (DreamweaverDebugFilter.isDreamweaver(request)) {
				// Only one debug filter is added, chosen by whether the request comes from
				// Dreamweaver.
				filter = new DreamweaverDebugFilter(filter);
			} else {
				// browser debugger filter
				filter = new BrowserDebugFilter(filter);
			}
		}

		filter = new MonitoringFilter(filter, "CFC REQUEST");

		filter = new PathFilter(filter, this);

		if (LicenseManager.isSingleIP()) {
			filter = new LicenseFilter(filter);
		}

		filter = new ExceptionFilter(filter);
		filter = new ClientScopePersistenceFilter(filter);
		filter = new BrowserFilter(filter);
		filter = new NoCacheFilter(filter);

		// Direct component calls get the form scope; the web service and WSDL chains pass false.
		boolean needsFormScope = true;

		filter = new GlobalsFilter(filter, needsFormScope);
		// As the outermost wrapper, DatasourceFilter is entered first on every CFC request and
		// ComponentFilter last.
		filter = new DatasourceFilter(filter);

		return filter;
	}

	/**
	 * @return the filter chain that needs be executed whenever a Webservice
	 *         request comes.
	 * @param method
	 */
	private FusionFilter getAxisFilterChain(int method) {
		// method is handed to AxisFilter unchanged; doPost passes 2, while the WSDL chain builds
		// its own AxisFilter with 1.
		FusionFilter filter = new AxisFilter(this, method);
		filter = new ApplicationFilter(filter, 1);

		if (RequestMonitorFilter.isFilterEnabled()) {
			filter = new RequestMonitorFilter(filter);
		}

		// Unlike the CFC chain, no debug, browser or no-cache filters are applied here.
		filter = new MonitoringFilter(filter, "WEB SERVICE REQUEST");
		filter = new PathFilter(filter, this);

		if (LicenseManager.isSingleIP()) {
			filter = new LicenseFilter(filter);
		}

		filter = new ExceptionFilter(filter);
		filter = new ClientScopePersistenceFilter(filter);

		boolean needsFormScope = false;

		filter = new GlobalsFilter(filter, needsFormScope);
		filter = new DatasourceFilter(filter);

		return filter;
	}

	/**
	 * @return the filter chain that needs be executed whenever a WSDL request
	 *         comes.
	 */
	private FusionFilter getWSDLFilterChain() {
		// The chain is built from the innermost filter outward, starting
		// with the AxisFilter for a GET request.
		FusionFilter filter = new AxisFilter(this, 1);
		filter = new ApplicationFilter(filter, 2);
		filter = new PathFilter(filter, this);

		// Execute the license filter when the license is restricted to a
		// single IP
		if (LicenseManager.isSingleIP()) {
			filter = new LicenseFilter(filter);
		}

		filter = new ExceptionFilter(filter);
		filter = new ClientScopePersistenceFilter(filter);
		// CFCFlushFilter appears only in the WSDL chain.
		filter = new CFCFlushFilter(filter);

		boolean needsFormScope = false;

		filter = new GlobalsFilter(filter, needsFormScope);
		filter = new DatasourceFilter(filter);

		return filter;
	}

	/**
	 * <p>
	 * Obtain dev flag from the current DebuggingService.
	 * </p>
	 * 
	 * @return <b>true</b> if development mode, <b>false</b> otherwise.
	 */
	public boolean isDevelopment() {
		DebuggingService ds = ServiceFactory.getDebuggingService();
		// Development mode is the debugging service's robust flag.
		return ds.isRobustEnabled();
	}

	public String getServletInfo() {
		return "CFC";
	}

	// Monitoring methods

	/**
	 * Set the limit for simultaneous CFC requests.
	 * 
	 * @param limit
	 */
	protected void setCFCRequestLimit(int limit) {
		// Has no effect under standard licensing, where no gate exists.
		if (cfcGate != null)
			cfcGate.setLimit(limit);
	}

	/**
	 * Get the limit for simultaneous CFC requests.
	 * 
	 * @return the limit for cfc requests or 0 if queue not used.
	 */
	public int getCFCRequestLimit() {
		if (cfcGate == null)
			return 0;
		return cfcGate.getLimit();
	}

	/**
	 * Gets the number of CFC requests waiting.
	 * 
	 * @return the number of CFC requests waiting or 0 if queue not used.
	 */
	public int getCFCRequestsQueued() {
		if (cfcGate == null)
			return 0;
		return cfcGate.getQueueLength();
	}

	/**
	 * Gets the number of CFC requests currently running.
	 * 
	 * @return the number of CFC requests currently running.
	 */
	public int getCFCRequestsRunning() {
		if (cfcGate == null)
			return 0;
		// Running requests are permits in use: with a limit of 10 and 7 permits available, 3 are
		// running.
		return cfcGate.getLimit() - cfcGate.availablePermits();
	}

	/**
	 * Gets the number of CFC requests which have timed out.
	 * 
	 * @return the number of CFC requests which have timed out.
	 */
	public int getCFCRequestsTimedout() {
		if (cfcGate == null)
			return 0;
		// Without a gate lock never times out, so 0 matches the counter.
		return cfcTimeouts;
	}

	/**
	 * Set the limit for simultaneous Web Service requests.
	 * 
	 * @param limit
	 */
	protected void setWebServiceRequestLimit(int limit) {
		if (webserviceGate != null)
			webserviceGate.setLimit(limit);
	}

	/**
	 * Get the limit for simultaneous Web Service requests.
	 * 
	 * @return the limit for Web Service requests or 0 if queue not used.
	 */
	public int getWebServiceRequestLimit() {
		if (webserviceGate == null)
			return 0;
		return webserviceGate.getLimit();
	}

	/**
	 * Gets the number of Web Service requests waiting.
	 * 
	 * @return the number of Web Service requests waiting or 0 if queue not
	 *         used.
	 */
	public int getWebServiceRequestsQueued() {
		if (webserviceGate == null)
			return 0;
		return webserviceGate.getQueueLength();
	}

	/**
	 * Gets the number of Web Service requests currently running.
	 * 
	 * @return the number of Web Service requests currently running.
	 */
	public int getWebServiceRequestsRunning() {
		if (webserviceGate == null)
			return 0;
		// Same permit arithmetic as getCFCRequestsRunning.
		return webserviceGate.getLimit() - webserviceGate.availablePermits();
	}

	/**
	 * Gets the number of Web Service requests which have timed out.
	 * 
	 * @return the number of Web Service requests which have timed out.
	 */
	public int getWebServiceRequestsTimedout() {
		if (webserviceGate == null)
			return 0;
		return wsTimeouts;
	}

	/**
	 * Thrown only by lock when the queue wait expires and caught only in invoke.
	 */
	private class TimeoutException extends Exception {
		private static final long serialVersionUID = 1L;

		public TimeoutException() {
		}
	}

	/*
	 * This method makes calling thread to wait until CFCServlet is initialized
	 * completely. Notification is made to servletInitializedMutex at the
	 * end of CFCServlet.init method
	 */
	public static void waitTillServletInitialized() {
		// Once the instance is set the method returns without locking.
		if (cfcServlet == null) {
			synchronized (servletInitializedMutex) {
				try {
					// Checked again under the lock, so a notifyAll sent before this thread starts
					// waiting is not missed.
					if (cfcServlet == null)
						servletInitializedMutex.wait();
				} catch (InterruptedException e) {
				}
			}
			// After an interrupt or any wake-up with the field still null, the method calls itself
			// and waits again, so it returns only once the instance is set.
			if (cfcServlet == null) {
				waitTillServletInitialized();
			}
		}
	}
}
