/*
 * Adapts a portlet request to the servlet request API that component code expects. Almost every
 * method passes straight through to the wrapped PortletRequest; only the path, request URI,
 * context and session are handled here. Body-related values come from the portlet request only
 * when it is a ClientDataRequest, such as an action request. Other requests report fixed values or
 * the superclass's values.
 */
package coldfusion.portlet.proxy;

import coldfusion.cfc.DummyHttpServletRequest;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ClientDataRequest;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

/**
 * The servlet request under which a component runs for a portlet request: the page path and
 * request URI are given, the web application is PortletProxyServlet's; parameters, attributes, the user, the locale and the session (as a
 * PortletSessionWrapper) are the portlet request's, headers are its properties.
 */
public class PortletHttpServletRequest extends DummyHttpServletRequest {

	/**
	 * The live portlet request. Attributes set through this wrapper are written into it, so the
	 * portlet side sees them too.
	 */
	private PortletRequest portletRequest;

	/**
	 * Replaces the superclass's request URI when it is not null.
	 */
	private String requestURI;

	public PortletHttpServletRequest(String path, PortletRequest request, String requestURI) {
		super(path);
		this.portletRequest = request;
		this.requestURI = requestURI;
	}

	/** The web application the portlets run in (PortletProxyServlet's). */
	public ServletContext getServletContext() {
		ServletConfig config = PortletProxyServlet.getStaticServletConfig();
		// Null until PortletProxyServlet has stored its servlet config.
		return config == null ? null : config.getServletContext();
	}

	public String getRequestURI() {
		// A null URI falls back to the superclass's value, which is based on the page path given
		// to the constructor.
		return requestURI == null ? super.getRequestURI() : requestURI;
	}

	public Object getAttribute(String name) {
		return portletRequest.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return portletRequest.getAttributeNames();
	}

	public void setAttribute(String name, Object o) {
		portletRequest.setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		portletRequest.removeAttribute(name);
	}

	public String getParameter(String name) {
		return portletRequest.getParameter(name);
	}

	public Enumeration<String> getParameterNames() {
		return portletRequest.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return portletRequest.getParameterValues(name);
	}

	public Map<String, String[]> getParameterMap() {
		return portletRequest.getParameterMap();
	}

	public String getMethod() {
		// A request without client data, such as a render request, reports GET; a client-data
		// request reports its actual HTTP method.
		return portletRequest instanceof ClientDataRequest ? ((ClientDataRequest) portletRequest).getMethod() : "GET";
	}

	public String getContentType() {
		// Only client-data requests have a body, so other requests have no content type.
		return portletRequest instanceof ClientDataRequest ? ((ClientDataRequest) portletRequest).getContentType() : null;
	}

	public String getCharacterEncoding() {
		// Requests without a body fall back to the superclass's encoding.
		return portletRequest instanceof ClientDataRequest ? ((ClientDataRequest) portletRequest).getCharacterEncoding()
				: super.getCharacterEncoding();
	}

	public String getHeader(String name) {
		// A header lookup returns the portlet request's property of the same name; headers and
		// header names work the same way.
		return portletRequest.getProperty(name);
	}

	public Enumeration<String> getHeaders(String name) {
		return portletRequest.getProperties(name);
	}

	public Enumeration<String> getHeaderNames() {
		return portletRequest.getPropertyNames();
	}

	public Cookie[] getCookies() {
		return portletRequest.getCookies();
	}

	public String getContextPath() {
		return portletRequest.getContextPath();
	}

	public String getScheme() {
		return portletRequest.getScheme();
	}

	public String getServerName() {
		return portletRequest.getServerName();
	}

	public int getServerPort() {
		return portletRequest.getServerPort();
	}

	public boolean isSecure() {
		return portletRequest.isSecure();
	}

	public Locale getLocale() {
		return portletRequest.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return portletRequest.getLocales();
	}

	public String getAuthType() {
		return portletRequest.getAuthType();
	}

	public String getRemoteUser() {
		return portletRequest.getRemoteUser();
	}

	public Principal getUserPrincipal() {
		return portletRequest.getUserPrincipal();
	}

	public boolean isUserInRole(String role) {
		return portletRequest.isUserInRole(role);
	}

	public String getRequestedSessionId() {
		return portletRequest.getRequestedSessionId();
	}

	public HttpSession getSession(boolean create) {
		// A new wrapper is made on every call. With create false and no existing session, null is
		// returned instead of a wrapper.
		PortletSession session = portletRequest.getPortletSession(create);
		return session == null ? null : new PortletSessionWrapper(session);
	}

	public HttpSession getSession() {
		// As in the servlet API, the no-argument form creates a session when none exists.
		return getSession(true);
	}
}
