package coldfusion.portlet.proxy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A wrapper class that takes in a PortletSession and acts as an http session
 * 
 */
public class PortletSessionWrapper implements HttpSession, PortletSession {

	/**
	 * HttpSession methods read and write APPLICATION_SCOPE. PortletSession methods that take a
	 * scope pass it through unchanged.
	 */
	private PortletSession session = null;
	private Map map = null;

	public PortletSessionWrapper(PortletSession session) {
		this.session = session;
	}

	public Object getAttribute(String name) {
		return session.getAttribute(name, PortletSession.APPLICATION_SCOPE);
	}

	public Enumeration getAttributeNames() {
		return session
				.getAttributeNames(PortletSession.APPLICATION_SCOPE);
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	/**
	 * No servlet context is reachable from a portlet session, so this is null.
	 */
	public ServletContext getServletContext() {
		return null;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getValue(String name) {
		return getAttribute( name, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Copies the application-scope names into an array. An empty session gives an empty array.
	 */
	public String[] getValueNames() {
		ArrayList names = new ArrayList();
		Enumeration e = getAttributeNames( PortletSession.APPLICATION_SCOPE);
		while( e.hasMoreElements()) {
			names.add((java.lang.String) e.nextElement());
		}
		return ((String[]) names.toArray(new String[0]));
	}

	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}

	public void putValue(String name, Object value) {
		session.setAttribute( name, value, PortletSession.APPLICATION_SCOPE);
	}

	public void removeAttribute(String name) {
		session.removeAttribute( name, PortletSession.APPLICATION_SCOPE);
	}

	public void removeValue(String name) {
		session.removeAttribute( name, PortletSession.APPLICATION_SCOPE);
	}

	public void setAttribute(String name, Object value) {
		session.setAttribute( name, value, PortletSession.APPLICATION_SCOPE);
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval( interval);		
	}

	public Object getAttribute(String name, int scope) {
		return session.getAttribute(name, scope);
	}

	/**
	 * Built on the first call and cached. Later session changes are not reflected, and edits to
	 * the map do not reach the session.
	 */
	public Map getAttributeMap() {
		if( map == null ) {
			map = new HashMap();
			Enumeration e = getAttributeNames();
			while( e.hasMoreElements()) {
				String key = (String) e.nextElement();
				map.put( key, getAttribute( key));
			}
		}
		return map;
	}

	/**
	 * Unlike the no-argument version, this reads the session live on every call.
	 */
	public Map getAttributeMap(int scope) {
		return session.getAttributeMap(scope);
	}

	public Enumeration getAttributeNames(int scope) {
		return session.getAttributeNames( scope);
	}

	public PortletContext getPortletContext() {
		return session.getPortletContext();
	}

	public void removeAttribute(String name, int scope) {
		session.removeAttribute(name, scope);
	}

	public void setAttribute(String name, Object value, int scope) {
		session.setAttribute(name, value, scope);
	}

}
