/*
 * Holds the remoting settings for one thread, which ColdFusionPropertyProxy consults on every
 * property read, write and alias lookup. setCurrent installs an instance, getCurrent returns it
 * (or null if none was set) and removeCurrent clears it. An instance left installed stays visible
 * to later work on the same thread until removeCurrent is called. Settings start at the field
 * defaults and may be overridden from a properties map through setProperties or by the individual
 * setters.
 */
package coldfusion.flash.messaging.io;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * @exclude
 * instance have disposable lifecycle based on thread. should be referred as
 *          remotingContext
 */

public class RemotingContext {
	/**
	 * A raw ThreadLocal, so getCurrent casts what it holds.
	 */
	private static ThreadLocal remotingInfo = new ThreadLocal();
	private boolean lcaseCFC = false;
	private boolean lcaseQUERY = false;
	private boolean lcaseSTRUCT = false;
	/**
	 * By default accessors and mappings are used, and no key or alias is lowercased.
	 */
	private boolean useGetSetMethods = true;
	private boolean useStructs = false;
	private boolean isMessage = false;
	private boolean skipLicenseCheck = false;
	private boolean callthroughCFSpecificEndPoint = false;
	private ServletContext servletContext;
	private boolean useMappings=true;
	private boolean remoteAccess=true;
	/**
	 * The default stays in place unless a proxy-load-method key is given to setProperties.
	 */
	private String proxyLoadMethod="loadProxy";
	private boolean cfArraysToLists=false;
	private String queryRowType=null;
	private String applicationName=null;
	private Map ormSessionMap = null;
						
	/**
	 * returns the current remoting info object.
	 */
	public static RemotingContext getCurrent() {
		return (RemotingContext) remotingInfo.get();
	}

	/**
	 * sets the remoting attributes from the given properties
	 * 
	 * @param properties
	 */
	public void setProperties(Map properties) {
		// Only keys present in the map change a setting; absent keys keep their current value.
		// Boolean.valueOf means {"force-cfc-lowercase":"yes"} leaves lcaseCFC false, while "TRUE"
		// sets it.
		Object value;
		if (properties != null) {

			value = properties.get(ColdFusionPropertyProxy.FORCE_CFC_LOWERCASE);
			if (value != null) {
				setLcaseCFC(Boolean.valueOf(value.toString()));
			}

			value = properties.get(ColdFusionPropertyProxy.FORCE_QUERY_LOWERCASE);
			if (value != null) {
				setLcaseQUERY(Boolean.valueOf(value.toString()));
			}

			value = properties.get(ColdFusionPropertyProxy.FORCE_STRUCT_LOWERCASE);
			if (value != null) {
				setLcaseSTRUCT(Boolean.valueOf(value.toString()));
			}

			value = properties.get(ColdFusionPropertyProxy.USE_GETSET);
			if (value != null) {
				setUseGetSetMethods(Boolean.valueOf(value.toString()));
			}

			value = properties.get(ColdFusionPropertyProxy.USE_STRUCTS);
			if (value != null) {
				setUseStructs(Boolean.valueOf(value.toString()));
			}
			
			// These two keys are read by their literal names rather than through
			// ColdFusionPropertyProxy constants.
			value = properties.get("serialize-array-to-arraycollection");
			if (value != null) {
				setCfArraysToLists(Boolean.valueOf(value.toString()));
			}
			
			value = properties.get("proxy-load-method");
			if (value != null) {
				setProxyLoadMethod(value.toString());
			}
		}
	}

	/**
	 * Drops this thread's instance, so getCurrent on this thread returns null until setCurrent is
	 * called again.
	 */
	public static void removeCurrent() {
		remotingInfo.remove();
	}

	public static void setCurrent(RemotingContext remotingContext) {
		remotingInfo.set(remotingContext);
	}

	public boolean isLcaseCFC() {
		return lcaseCFC;
	}

	public void setLcaseCFC(boolean lcaseCFC) {
		this.lcaseCFC = lcaseCFC;
	}

	public boolean isLcaseQUERY() {
		return lcaseQUERY;
	}

	public void setLcaseQUERY(boolean lcaseQUERY) {
		this.lcaseQUERY = lcaseQUERY;
	}

	public boolean isLcaseSTRUCT() {
		return lcaseSTRUCT;
	}

	public void setLcaseSTRUCT(boolean lcaseSTRUCT) {
		this.lcaseSTRUCT = lcaseSTRUCT;
	}

	public boolean isUseGetSetMethods() {
		return useGetSetMethods;
	}

	public void setUseGetSetMethods(boolean useGetSetMethods) {
		this.useGetSetMethods = useGetSetMethods;
	}

	public boolean isUseStructs() {
		return useStructs;
	}

	public void setUseStructs(boolean useStructs) {
		this.useStructs = useStructs;
	}

	public boolean isCfArraysToLists() {
		return cfArraysToLists;
	}

	public void setCfArraysToLists(boolean cfArraysToLists) {
		this.cfArraysToLists = cfArraysToLists;
	}
	
	public String getQueryRowType() {
		return queryRowType;
	}

	public void setQueryRowType(String queryRowType) {
		this.queryRowType = queryRowType;
	}
	
	public boolean isRemoteAccess() {
		return remoteAccess;
	}

	public void setRemoteAccess(boolean remoteAccess) {
		this.remoteAccess = remoteAccess;
	}

	public boolean isUseMappings() {
		return useMappings;
	}

	public void setUseMappings(boolean useMappings) {
		this.useMappings = useMappings;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}


	public boolean isCallthroughCFSpecificEndPoint() {
		return callthroughCFSpecificEndPoint;
	}
	
	
	public void setCallthroughCFSpecificEndPoint(boolean callthroughCFSpecificEndPoint) {
		this.callthroughCFSpecificEndPoint = callthroughCFSpecificEndPoint;
	}
	
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public boolean isMessage() {
		return isMessage;
	}

	public void setMessage(boolean isMessage) {
		this.isMessage = isMessage;
	}

	public boolean isSkipLicenseCheck() {
		return skipLicenseCheck;
	}

	public void setSkipLicenseCheck(boolean skipLicenseCheck) {
		this.skipLicenseCheck = skipLicenseCheck;
	}


	/**
	 * The map is only stored and returned; nothing in this class reads it.
	 */
	public Map getORMSession() {
		return ormSessionMap;
	}
	
	public void setORMSession(Map sessionMap) {
		this.ormSessionMap = sessionMap;
	}


	public String getProxyLoadMethod() {
		return proxyLoadMethod;
	}

	public void setProxyLoadMethod(String proxyLoadMethod) {
		this.proxyLoadMethod = proxyLoadMethod;
	}

}
