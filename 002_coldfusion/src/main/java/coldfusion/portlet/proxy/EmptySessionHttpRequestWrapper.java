/*
 * Wraps a servlet request so that both forms of getSession return null. When the wrapped request
 * has no context, PortletProxyServlet's context is supplied instead.
 */
package coldfusion.portlet.proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * A request for the calls that belong to no user (a portlet's init and destroy): it has no
 * session and makes none.
 */
public class EmptySessionHttpRequestWrapper extends HttpServletRequestWrapper {

	public EmptySessionHttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** The wrapped request's web application, else the one the portlets run in (PortletProxyServlet's). */
	public ServletContext getServletContext() {
		ServletContext context = super.getServletContext();
		ServletConfig config = PortletProxyServlet.getStaticServletConfig();
		// The wrapped context is used when present. With neither a context nor a stored servlet
		// config, the result is null.
		return context != null || config == null ? context : config.getServletContext();
	}

	public HttpSession getSession() {
		// The no-argument form also returns null, so code running under this request never gets a
		// session, even one it asks to create.
		return null;
	}

	public HttpSession getSession(boolean create) {
		return null;
	}
}
