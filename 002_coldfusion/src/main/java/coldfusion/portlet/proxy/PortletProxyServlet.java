package coldfusion.portlet.proxy;

import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.flash.messaging.io.RemotingContext;

import java.io.ByteArrayOutputStream;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Bridges portlets to the dispatcher CFC. The config, URI and path are static, so every instance
 * and every portlet shares them.
 */
public class PortletProxyServlet extends HttpServlet {

	// need to keep around servetlet config statically
	// since portlets may not necessarily have acccess to it
	private static ServletConfig servletConfig = null;
	
	private static final long serialVersionUID = 2796187859202650163L;

	private static String portletDispatchCFCPath = null;
	private static String portletDispatchCFCURI = "/CFIDE/portlets/PortletDispatcher.cfc";
	
	public void init(ServletConfig config) throws ServletException {
		
		// need to hold onto the servletConfig since we may be running inside a portlet
		// and the portletconfig does not give us access to servletconfig or servletcontext		
		synchronized( PortletProxyServlet.class) {
			servletConfig = config;
		}
		
		// GenericServlet.init(ServletConfig) calls the no-argument init(), so its message prints
		// before the init parameters below are read.
		super.init(config);		
		// These static fields are set through this, so the last servlet to initialize decides the
		// values for all.
		this.portletDispatchCFCURI = config
				.getInitParameter("coldfusion.portlet.dispatch.cfc.uri");
		if (portletDispatchCFCURI == null) {
			portletDispatchCFCURI = "/CFIDE/portlets/PortletDispatcher.cfc";
		}
		this.portletDispatchCFCPath = config
				.getInitParameter("coldfusion.portlet.dispatch.cfc.path");
		// getRealPath returns null when the URI cannot be mapped to a file.
		// getPortletDispatchCFCPath then retries through the portlet context.
		if (portletDispatchCFCPath == null) {
			portletDispatchCFCPath = config.getServletContext().getRealPath(
					portletDispatchCFCURI);
		}
	}
	
	public PortletProxyServlet() {
	}

	public void init() {
		System.out.println("PortletProxyServlet init()");
	}
	
	/**
	 * A static synchronized method locks PortletProxyServlet.class, the same lock init uses when
	 * it sets servletConfig.
	 */
	public synchronized static ServletConfig getStaticServletConfig() {
		return servletConfig;
	}
	
	/**
	 * Calls dispatch with only the CFC name, method and config, using a request with an empty
	 * session and a dummy response.
	 */
	public static void invokeCFC(String cfcName, String method,
			PortletConfig portletConfig)
			throws Throwable {

		CFCProxy cfc = new CFCProxy(
			getPortletDispatchCFCPath(portletConfig));

		// Must run before invoke so the dispatch call runs with the license check skipped.
		setSkipLicenseCheck();
		
		Object args[] = new Object[3];
		args[0] = cfcName;
		args[1] = method;
		args[2] = portletConfig;

		EmptySessionHttpRequestWrapper req = new EmptySessionHttpRequestWrapper(
		new DummyHttpServletRequest(
			getPortletDispatchCFCPath(portletConfig)));
		
		cfc.invoke("dispatch", args, req, new DummyHttpServletResponse());

	}


	public static void invokeCFC(String cfcName, String method,
			PortletConfig portletConfig, PortletRequest request,
			PortletResponse response)
			throws Throwable {

		// Render goes through a request dispatcher include, so the CFC output lands in the render
		// response. The casts assume the request and response are render objects whenever method
		// is render.
		if( method.equals("render")) {
			
			request.setAttribute("coldfusion.portlet.cfc.name", cfcName);
			
			portletConfig.getPortletContext().getRequestDispatcher( 
					portletDispatchCFCURI + "?method=renderDispatch").
				include((RenderRequest) request, (RenderResponse) response);
			
		} else {
		
			CFCProxy cfc = null;
			cfc = new CFCProxy(getPortletDispatchCFCPath(portletConfig));		
			
			setSkipLicenseCheck();
			
			
		
			// The request URI is the portlet context path followed by the dispatcher URI.
			String requestURI = request.getContextPath()+ portletDispatchCFCURI;		
			PortletHttpServletRequest httpRequest = new PortletHttpServletRequest(
					portletDispatchCFCPath, request, requestURI );
			PortletHttpServletResponse httpResp = new PortletHttpServletResponse(
					response);
		
			Object args[] = new Object[5];
			args[0] = cfcName;
			args[1] = method;
			args[2] = portletConfig;
			args[3] = request;
			args[4] = response;
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if( method.equals("render")) {
				
				RenderResponse r = (RenderResponse) response;
									
				cfc.setAutoFlush(false);
				cfc.invoke("dispatch", args, httpRequest, new DummyHttpServletResponse());			
				System.out.println( "Flushing CFC");
				cfc.flush();
				
			} else {
			
				// Output is captured in bos and printed to standard output, not sent to the
				// portlet response.
				cfc.invoke("dispatch", args, httpRequest, httpResp, bos);
				bos.flush();
				System.out.println( bos.toString());
				
			}
		}

	}

	/**
	 * Lazily resolves the path through the portlet context if init did not set it. It can still
	 * return null, and that null is passed on to CFCProxy.
	 */
	private synchronized static String getPortletDispatchCFCPath(PortletConfig portletConfig) {

		if (portletDispatchCFCPath == null) {
			portletDispatchCFCPath = portletConfig.getPortletContext()
					.getRealPath(portletDispatchCFCURI);

			// if still null, there are problems; report it
			if (portletDispatchCFCPath == null) {
				System.out.println("Still null: " + portletDispatchCFCURI);
			}

		}

		return portletDispatchCFCPath;

	}

	/**
	 * Reuses the current RemotingContext or installs a new one, then sets the flag on it.
	 */
	private static void setSkipLicenseCheck() {
		RemotingContext rContext = RemotingContext.getCurrent();
			if (rContext == null) {
				rContext = new RemotingContext();
				RemotingContext.setCurrent(rContext);
			}
		rContext.setSkipLicenseCheck(true);
		
	}
}
