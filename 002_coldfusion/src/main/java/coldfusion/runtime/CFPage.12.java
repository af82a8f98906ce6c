package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.security.ESAPIUtils;
import coldfusion.security.SecurityUtils;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceFactory;
import coldfusion.store.StoreService;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.lang.ThreadTag;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.StackTraceUtils;
import coldfusion.util.Utils;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public abstract class CFPage extends CfJspPage {

	public static class InvalidBinaryValueException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String bVal;

		InvalidBinaryValueException(String bVal) {
			this.bVal = bVal;
		}
	}

	public static class InvalidVariableNameException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String sVal, function;

		InvalidVariableNameException(String sVal, String function) {
			this.sVal = sVal;
			this.function = function;
		}
	}

	public static class InvalidGatewaySpecifiedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String gateway;

		public InvalidGatewaySpecifiedException(String gateway) {
			this.gateway = gateway;
		}
	}

	public static class InvalidPortException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String port;

		public InvalidPortException(String port) {
			this.port = port;
		}
	}

	public static class InvalidArgumentforArrayFindNoCase extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public Object elementToSearch;

		public InvalidArgumentforArrayFindNoCase(Object elementToSearch) {
			this.elementToSearch = elementToSearch;
		}
	}

	public static class InvalidDateException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String name;

		InvalidDateException(String name) {
			this.name = name;
		}
	}

	public static class SpreadSheetReadException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String name;

		SpreadSheetReadException(String name, Throwable ex) {
			super(ex);
			this.name = name;

		}
	}

	
	public final void TransactionCommit() {
		RequestMonitorEventProcessor.onFunctionStart("transactionCommit");
		TransactionTag.callScriptMethod("COMMIT", null);
		RequestMonitorEventProcessor.onFunctionEnd("transactionCommit");
	}

	public final void TransactionRollback() {
		RequestMonitorEventProcessor.onFunctionStart("transactionRollback");
		TransactionTag.callScriptMethod("ROLLBACK", null);
		RequestMonitorEventProcessor.onFunctionEnd("transactionRollback");
	}

	public final void TransactionRollback(String savepoint) {
		RequestMonitorEventProcessor.onFunctionStart("transactionRollback(savepoint)");
		TransactionTag.callScriptMethod("ROLLBACK", savepoint);
		RequestMonitorEventProcessor.onFunctionEnd("transactionRollback(savepoint)");
	}

	public final void TransactionSetSavepoint(String savepoint) {
		RequestMonitorEventProcessor.onFunctionStart("transactionSetSavepoint");
		TransactionTag.callScriptMethod("SETSAVEPOINT", savepoint);
		RequestMonitorEventProcessor.onFunctionEnd("transactionSetSavepoint");
	}

	/**
	 * Stop a thread
	 *
	 * @param threadname
	 */
	public final void ThreadTerminate(String threadname) {
		RequestMonitorEventProcessor.onFunctionStart("threadTerminate");
		ThreadTag.threadTerminate(threadname);
		RequestMonitorEventProcessor.onFunctionEnd("threadTerminate");
	}

	/**
	 * To wait for threads with scope to terminate.
	 */
	public final void ThreadJoin() {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		// Null name and zero timeout are passed through; ThreadTag decides their meaning.
		ThreadTag.threadJoin(null, 0);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * To wait for all threads with variable scope to terminate.
	 * 
	 * @param threadname
	 */
	public final void ThreadJoin(String threadname) {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		ThreadTag.threadJoin(threadname, 0);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * To wait for specified number of milliseconds for threads to terminate.
	 * 
	 * @param threadname
	 * @param timeout
	 */
	public final void ThreadJoin(String threadname, long timeout) {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		ThreadTag.threadJoin(threadname, timeout);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * Stop current application
	 */
	public final void ApplicationStop() {
		FusionContext context = FusionContext.getCurrent();
		// Stops the application named by the current request's context.
		ApplicationScopeTracker.stopApplication(context.getApplicationName());
	}

	/**
	 * Rotate session
	 */
	public void SessionRotate() {
		SecurityUtils.sessionRotate();
	}

	/**
	 * Invalidate session
	 */
	public final void SessionInvalidate() {
		SecurityUtils.sessionInvalidate();
	}

	/**
	 * Get session meta data
	 */
	public Struct SessionGetMetadata() {
		return SecurityUtils.getSessionMetadata();
	}

	/**
	 * Generate CSRF token
	 */
	public String CSRFGenerateToken() {
		// The no-key form uses the empty key, the same one the single-argument CSRFVerifyToken
		// checks against. forceNew is false, so the call may return an existing token.
		return CSRFGenerateToken("",false);
	}

	public String CSRFGenerateToken(String key) {
		return CSRFGenerateToken(key, false);
	}

	public String CSRFGenerateToken(String key,boolean forceNew) {
		return SecurityUtils.generateCSRFToken(key, forceNew);
	}

	public boolean CSRFVerifyToken(String token) {
		return CSRFVerifyToken(token, "");
	}

	public boolean CSRFVerifyToken(String token, String key) {
		return SecurityUtils.verifyCSRFToken(token, key);
	}

	/**
	 * Get safe HTML 
	 * 
	 * @param input
	 */
	public static String GetSafeHTML(String input) {
        // No policy file is passed, and errors do not throw.
        return ESAPIUtils.getSafeHTML(input, null, false);
	}

	/**
	 * Get safe HTML
	 * 
	 * @param input
	 * @param policyFile
	 */
	public static String GetSafeHTML(String input, String policyFile) {
		return ESAPIUtils.getSafeHTML(input, policyFile, false);
	}

	public static String GetSafeHTML(String input, String policyFile, boolean throwOnError) {
		return ESAPIUtils.getSafeHTML(input, policyFile, throwOnError);
	}
	
	/**
	 * Encode For
	 * 
	 * @param type
	 * @param input
	 */
	public static String EncodeFor(Object type, String input) {		
		return ESAPIUtils.encodeFor(type, input);
	}
	
	/**
	 * Set ACL for a resource
	 * @param url
	 * @param acl
	 */
	public void StoreSetACL(String url, Object acl) {
		StoreService.setAccessControlList(url, acl);
	}
	
	/**
	 * Get ACL for a resource
	 * @param url
	 */
	public Object StoreGetACL(String url) {
		return StoreService.getAccessControlList(url);
	}
	
	/**
	 * Append entries to ACL
	 * @param url
	 * @param acl
	 */
	public void StoreAddACL(String url, Object acl) {
		StoreService.addAccessControlList(url, acl);
	}
	
	/**
	 * set meta data for a resource
	 * 
	 * @param url
	 * @param metadata
	 */
	public void StoreSetMetadata(String url,Map metadata) {		
		StoreService.setMetadata(url, metadata);
	}
	
	/**
	 * get meta data for a resource
	 * 
	 * @param url
	 */
	public Map StoreGetMetadata(String url) {
		return StoreService.getMetadata(url);
	}

	public static class InvalidSortingCriteriaException extends ApplicationException {
		
		private static final long serialVersionUID = 1L;

		
	}

	/**
	 * Null parameters end up as an empty positional argument list.
	 */
	public Object invoke(Object componentPathOrInstance, String methodName) throws Throwable {
		return invoke(componentPathOrInstance, methodName, null);
	}

	public Object invoke(Object componentPathOrInstance, String methodName, Object parameters) throws Throwable {
		RequestMonitorEventProcessor.onFunctionStart("Invoke");
		Object proxy = null;
		Object result = null;
		boolean invokeUDF = false;

		// A null or empty component means the method is looked up by name among the page's
		// attributes and called as a UDF with this page as context.
		if (componentPathOrInstance == null || "".equals(componentPathOrInstance)) {
			// no component given: look the method up as a UDF on the page
			proxy = pageContext.getAttribute(methodName);
			invokeUDF = true;
		} else {
			// A String is resolved as a component path using this page's import list. Any other
			// object is used directly as the target.
			if (componentPathOrInstance instanceof String) {
				proxy = ComponentProxyFactory.getProxy((String) componentPathOrInstance, pageContext, importList, null);
			} else {
				proxy = componentPathOrInstance;
			}
		}

		// Parameters are brought to either a Map (named arguments) or an Object[] (positional).
		// Null becomes an empty array and a List becomes an array. Any other type matches neither
		// branch below, so nothing is invoked and null is returned.
		if (parameters == null) {
			parameters = new Object[0];

		} else if (parameters instanceof java.util.List) {
			List paramList = (List) parameters;
			parameters = paramList.toArray();
		}
		if (parameters instanceof Map) {
			if (invokeUDF) {
				result = _invokeUDF(proxy, methodName, this, (Map) parameters);
			} else {
				result = _invoke(proxy, methodName, (Map) parameters);
			}
		} else if (parameters instanceof Object[]) {
			if (invokeUDF) {
				result = _invokeUDF(proxy, methodName, this, (Object[]) parameters);
			} else {
				result = _invoke(proxy, methodName, (Object[]) parameters);
			}
		}
		RequestMonitorEventProcessor.onFunctionEnd("Invoke");
		return result;
	}

	/**
	 * Create object of a component proxy.
	 * 
	 * @param cfc
	 * @param constructorParams
	 * @return
	 * @throws ClassNotFoundException
	 * @throws Throwable
	 */
	public Object _createObject(String cfc, Object[] constructorParams) throws ClassNotFoundException, Throwable {

		// Casting to Object routes both overloads into the single internal method, which
		// dispatches on the runtime type.
		return ___createObjectInternal(cfc, (Object) constructorParams);

	}

	public Object _createObject(String cfc, java.util.Map constructorParams) throws ClassNotFoundException, Throwable {

		return ___createObjectInternal(cfc, (Object) constructorParams);
	}

	/**
	 * Builds a component and runs its constructor. An initmethod in the metadata wins, otherwise a
	 * function named INIT is used. Properties are initialised before any init or auto-constructor
	 * runs.
	 */
	public Object ___createObjectInternal(String cfc, Object constructorParams) throws ClassNotFoundException, Throwable {
		Object obj = ComponentProxyFactory.getProxy(cfc, pageContext, importList, null);
		TemplateProxy tp = (TemplateProxy) obj;
		tp.setImportList(importList);

		Map metadata = (Map) tp.getMetadata();
		String initmethod = (String) (metadata.get("initmethod"));
		Object returnObj = null;

		// Only a UDF counts; a plain variable named INIT does not make the component constructible
		// this way.
		if (initmethod == null && tp.get("INIT") instanceof UDFMethod) {
			initmethod = "INIT";
		}
		tp.initProperties();

		if (null != initmethod) {
			if (constructorParams instanceof Map) {
				returnObj = tp.invoke(initmethod, (Map) constructorParams, pageContext);
			} else {
				// Any non-Map value arrives here as Object[] or null, since the two public
				// overloads accept only those types.
				returnObj = tp.invoke(initmethod, (Object[]) constructorParams, pageContext);
			}
		} else {
			// With no init method and no parameters, no constructor logic runs at all.
			if (null != constructorParams) {
				tp.invokeAutoConstructor(constructorParams, pageContext);
			}
		}

		// A non-null return from init replaces the component as the result. A void or null return
		// yields the component itself.
		if (returnObj != null)
			return returnObj;
		return tp;
	}

	/**
	 * Returns the application meta data of the current application
	 * 
	 * @return struct
	 */
	public Struct GetApplicationMetadata() {

		RequestMonitorEventProcessor.onFunctionStart("GetApplicationMetaData");
		FusionContext fctx = FusionContext.getCurrent();
		AppHelper ahelper = fctx.getAppHelper();
		Struct appmeta = null;
		// The result is never null: a missing app helper or missing metadata yields an empty
		// Struct.
		if (ahelper != null) {
			appmeta = ahelper.getApplicationMetaData();
		}
		if (appmeta == null) {
			appmeta = new Struct();
		}
		RequestMonitorEventProcessor.onFunctionEnd("GetApplicationMetaData");
		return appmeta;
	}

	/**
	 * Returns an array containing the structures of Cold Fusion call stacks in the current thread. This is the cfstack BIF equivalent of current thread
	 * 
	 * @return cfStack structure array
	 * 
	 */
	public List CallStackGet() {

		RequestMonitorEventProcessor.onFunctionStart("CallStackGet");

		// Only the calling thread's stack is captured.
		List mystack = StackTraceUtils.java2cfStack(Thread.currentThread().getStackTrace());

		RequestMonitorEventProcessor.onFunctionEnd("CallStackGet");

		return mystack;
	}

	/**
	 * Dumps the Cold Fusion call stack to the specified target, which can be the browser window or a file.
	 * 
	 * @throws IOException
	 * 
	 */
	public void CallStackDump() throws IOException {

		CallStackDump("browser");
	}

	/**
	 * Dumps the Cold Fusion call stack to the specified target, which can be the browser window or a file.
	 * 
	 * @param output
	 * @throws IOException
	 * 
	 */
	public void CallStackDump(String output) throws IOException {

		RequestMonitorEventProcessor.onFunctionStart("CallStackDump");

		// Output must not be null. After trimming, "browser" and "console" are matched
		// case-insensitively, and any other value is treated as a file path.
		String out = output.trim();
		String result = "";

		List mystack = StackTraceUtils.java2cfStringStack(Thread.currentThread().getStackTrace());
		for (int i = 0; i < mystack.size(); i++) {
			// Every frame line ends with a newline; an empty stack gives an empty string.
			result = result.concat((String) mystack.get(i)).concat("\n");
		}

		if (out.equalsIgnoreCase("browser")) {
			JspWriter outWriter = pageContext.getOut();
			// The CFOutput flag is switched on for the dump and switched off afterwards.
			if (outWriter instanceof coldfusion.runtime.CFOutput) {
				((coldfusion.runtime.CFOutput) outWriter).cfoutput(true);
			}
			outWriter.print("<pre>");
			outWriter.print(result);
			outWriter.print("</pre>");
			if (outWriter instanceof coldfusion.runtime.CFOutput) {
				((coldfusion.runtime.CFOutput) outWriter).cfoutput(false);
			}
		} else if (out.equalsIgnoreCase("console")) {
			System.out.println(result);
		} else {
			// The file target is checked before it is resolved against the page. The stack text is
			// appended, so repeated dumps accumulate in the file.
			FileUtils.verifyFile(out);

			out = Utils.getFileFullPath(out, pageContext);

			this.FileAppend(out, result, null);
		}

		RequestMonitorEventProcessor.onFunctionEnd("CallStackDump");

	}

	/**
	 * Returns CPU utilization, as a percentage
	 * @return Float - CPU utilization as a percentage
	 */
	public float GetCpuUsage() {
		// The permission is checked here and again in the overload this delegates to.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);

		return GetCpuUsage(1000);
	}

	/**
	 * Returns CPU utilization, as a percentage
	 * @param inMilliSeconds - time in milliseconds to monitor CPU Usage
	 * @return Float - CPU utilization as a percentage
	 */
	public float GetCpuUsage(long inMilliSeconds) {
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);

		RequestMonitorEventProcessor.onFunctionStart("GetCpuUsage");

		JavaSysMon sysMon = new JavaSysMon();
		CpuTimes cputimes = sysMon.cpuTimes();
		// JavaSysMon gives null where it cannot read CPU times. This is reported before any
		// waiting happens.
		if (cputimes == null) {
			throw new PlatformNotSupportedException("GetCpuUsage");
		}
		
		long userMillis = cputimes.getUserMillis();
		long systemMillis = cputimes.getSystemMillis();
		long idleMillis = cputimes.getIdleMillis();

		// The first reading is copied into a new CpuTimes and compared with a second reading taken
		// after the wait. getCpuUsage yields a fraction, so 0.25 becomes 25.0.
		CpuTimes previous = new CpuTimes(userMillis, systemMillis, idleMillis);
		
		try {
			// This blocks the calling request thread for the whole window, 1000 ms in the
			// no-argument form. An interrupt ends the wait early, and usage is then measured over
			// the shorter interval.
			Thread.sleep(inMilliSeconds);
		} catch (InterruptedException e) {
			// ignore
		}
		Float cpu = sysMon.cpuTimes().getCpuUsage(previous);

		RequestMonitorEventProcessor.onFunctionEnd("GetCpuUsage");

		// Multiply by 100 to get the percentage
		return 100 * (Float)cpu;
	}

	/**
	 * Return System Free Memory
	 * @return Long - System free memory in bytes
	 */
	public static long GetSystemFreeMemory() {
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMFREEMEMORY);

		RequestMonitorEventProcessor.onFunctionStart("GetSystemFreeMemory");

		JavaSysMon sysMon = new JavaSysMon();
		MemoryStats physical =  sysMon.physical();
		if (physical == null) {
			throw new PlatformNotSupportedException("GetSystemFreeMemory");
		}
		
		long mem = physical.getFreeBytes();

		RequestMonitorEventProcessor.onFunctionEnd("GetSystemFreeMemory");

		return mem;
	}

	/**
	 * Return System Total Memory
	 * @return Long - System total memory in bytes
	 */
	public static long GetSystemTotalMemory() {
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMTOTALMEMORY);

		RequestMonitorEventProcessor.onFunctionStart("GetSystemTotalMemory");

		JavaSysMon sysMon = new JavaSysMon();
		MemoryStats physical = sysMon.physical();
		if (physical == null) {
			throw new PlatformNotSupportedException("GetSystemTotalMemory");
		}

		long mem = physical.getTotalBytes();

		RequestMonitorEventProcessor.onFunctionEnd("GetSystemTotalMemory");

		return mem;
	}

	public static class PlatformNotSupportedException extends ExpressionException {
		public String methodname = null;

		public PlatformNotSupportedException(String method) {
			methodname = method;
		}
	}

	/**
	 * Unregisters the REST application at the given path.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void RestDeleteApplication(String path) throws Exception {
		RequestMonitorEventProcessor.onFunctionStart("RestDeleteApplication");

		JaxRsService service = ServiceFactory.getJaxRsService();
		service.unregisterApplication(path);

		RequestMonitorEventProcessor.onFunctionEnd("RestDeleteApplication");
	}

	/**
	 * Registers the REST application at the given path.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void RestInitApplication(String path) throws Exception {
		RestInitApplication(path, "");
	}

	/**
	 * Registers the REST application at the given path under a service mapping.
	 * 
	 * @param path
	 * @param servicemapping
	 * @throws Exception
	 */
	public void RestInitApplication(String path, String servicemapping) throws Exception {
		// Only this overload copies servicemapping into options; the three-argument form reads
		// just useHost, host and isDefault from them.
		Struct options = new Struct();
		options.put("ServiceMapping", servicemapping);
		RestInitApplication(path, servicemapping, options);
	}

	/**
	 * Registers the REST application at the given path with the given options.
	 * 
	 * @param path
	 * @param servicemapping
	 * @param options
	 * @throws Exception
	 */
	public void RestInitApplication(String path, String servicemapping, Map options) throws Exception {
		RequestMonitorEventProcessor.onFunctionStart("RestInitApplication");

		// A null service mapping is treated the same as the empty mapping.
		if (servicemapping == null) {
			servicemapping = "";
		}

		// set default value false
		boolean useHost = false;
        // Option values are cast to String, so a non-string useHost, host or isDefault value fails
        // here with ClassCastException. An absent useHost or isDefault leaves the value false.
        String useHostStr = (String) options.get("useHost");
         if (null != useHostStr) {
            useHost = Cast._boolean(useHostStr);
        }

        // an explicit host wins; otherwise take it from the request when useHost is set
        String host = (String) options.get("host");
        if (null != host && host.trim().length() > 0) {
            host = host.trim();
        } else if (useHost) {
            HttpServletRequest request = FusionContext.getCurrent().getRequest();
            host = getHostFromRequestURL(request);
        }

        // set default false value
        boolean isDefApp = false;
        String isDefAppStr = (String) options.get("isDefault");
        if (null != isDefAppStr) {
            isDefApp = Cast._boolean(isDefAppStr);
        }

		JaxRsService service = ServiceFactory.getJaxRsService();
		// The path is passed as both arguments. Cookieless is always false and addapp always true,
		// so this call only ever registers or updates the application.
		service.updateApplication(path, path, servicemapping, false /* cookieless */, isDefApp /* isdefault */, true /* addapp */, host);

		RequestMonitorEventProcessor.onFunctionEnd("RestInitApplication");

	}
	
	/**
	 * Returns the host part of the current request URL, used when options ask for the host to come
	 * from the request.
	 */
	private String getHostFromRequestURL(HttpServletRequest request) {
		StringBuffer requestURI = request.getRequestURL();
		String pathAfterProtocol = requestURI.substring(requestURI.indexOf("//") + 2);
		String host = pathAfterProtocol.substring(0, pathAfterProtocol.indexOf("/"));
		return host;
	}


	/**
	 * Sets the custom REST response; it must contain a numeric STATUS entry.
	 * 
	 * @param customResponse
	 */
	public void RestSetResponse(Map customResponse) {
		RequestMonitorEventProcessor.onFunctionStart("RestSetResponse");

		Set keySet = customResponse.keySet();
		Iterator iterator = keySet.iterator();
		boolean keyFound = false;
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof String) {
				String key = (String) object;
				// Only String keys are examined, trimmed and upper-cased, so " status " also
				// counts. Every matching key must convert to an int. A non-numeric one throws with
				// its raw value, even if another STATUS key was valid.
				if ("STATUS".equals(key.trim().toUpperCase())) {
					Object status = customResponse.get(object);
					try {
						Cast._int(status);
						keyFound = true;
					} catch (Cast.NumberConversionException e) {
						throw new InvalidHTTPStatusException(status);
					}
				}
			}
		}

		if (!keyFound) {
			throw new HTTPStatusNotSpecifiedException();
		}

		// The map is stored only after validation passes, so a rejected response never reaches the
		// request context.
		FusionContext current = FusionContext.getCurrent();
		current.setRestCustomResponse(customResponse);

		RequestMonitorEventProcessor.onFunctionEnd("RestSetResponse");
	}

	public static class InvalidHTTPStatusException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object statusCode;

		public InvalidHTTPStatusException(Object status) {
			this.statusCode = status;
		}
	}

	public static class HTTPStatusNotSpecifiedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
	}
	
	public static class InvalidWriteBodyUsageException extends ApplicationException {		
		private static final long serialVersionUID = 1L;		
	}
	
	/**
	 * 
	 * @param objToBeSerialized
	 * @return String
	 * @throws SerializationException
	 */
	public String SerializeXml(Object objToBeSerialized) throws SerializationException {
		return SerializeXml(objToBeSerialized, true);
	}
	
	public String SerializeXml(Object objToBeSerialized, boolean useCustomSerializer) throws SerializationException {
		RequestMonitorEventProcessor.onFunctionStart("serializeXml");
		String str = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);
		RequestMonitorEventProcessor.onFunctionEnd("serializeXml");
		return str;
	}

	/**
	 * 
	 * @param strToDeserialize
	 * @return Object
	 */
	public Object DeserializeXML(String strToDeserialize) {
		return DeserializeXML(strToDeserialize, true);
	}
	
	public Object DeserializeXML(String strToDeserialize, boolean useCustomSerializer) {
		RequestMonitorEventProcessor.onFunctionStart("deserializeXML");
		Object obj = XMLizerUtils.deserializeXML(Object.class, strToDeserialize, useCustomSerializer);
		RequestMonitorEventProcessor.onFunctionEnd("deserializeXML");
		return obj;
	}
	
	/**
	 * 
	 * @param objToBeSerialized
	 * @param type
	 * @return String
	 * @throws SerializationException
	 */
	public String Serialize(Object objToBeSerialized, String type) throws SerializationException {
		return Serialize(objToBeSerialized, type, true);
	}
	
	public String Serialize(Object objToBeSerialized, String type, boolean useCustomSerializer) throws SerializationException {
		RequestMonitorEventProcessor.onFunctionStart("serialize");
		String result = null;
		
		// The type is matched trimmed and case-insensitively. A null type skips XML and JSON and
		// goes to the custom serializer branch, or is rejected.
		if (null != type && ((String) type).trim().equalsIgnoreCase("XML")) {
			result = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);			
		} else if (null != type && ((String) type).trim().equalsIgnoreCase("JSON")) {
			// Secure JSON follows the current request's setting. Without a FusionContext it is
			// off.
			boolean isSecure = false;
			FusionContext fc = FusionContext.getCurrent();
			if(fc != null && fc.isSecureJSON()){
				isSecure = true;
			}
			result = JSONUtils.serializeJSON(objToBeSerialized, Boolean.valueOf(false), isSecure, useCustomSerializer);
		} else if(useCustomSerializer == true){
			SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy(); 
			if(null != serializerProxy){
				boolean canSerialize = false; 
				try {
					canSerialize = serializerProxy.canSerialize(type);
					if(canSerialize){
						result = serializerProxy.serialize(objToBeSerialized, type);
					}
				} catch (Throwable e) {
					// ignored
				}							
				if(false == canSerialize){
					throw new TypeNotSupportedException(type);
				}				
			}
		} else{
			throw new TypeNotSupportedException(type);
		}

		RequestMonitorEventProcessor.onFunctionEnd("serialize");
		
		return result;
	}

	/**
	 * 
	 * @param StringToBeDeserialized
	 * @param type
	 * @param useCustomSerializer
	 * @return Object
	 * @throws SerializationException
	 */
	public Object Deserialize(String StringToBeDeserialized, String type, boolean useCustomSerializer) throws SerializationException {
		RequestMonitorEventProcessor.onFunctionStart("deserialize");
		Object result = null;
		
		if (null != type && ((String) type).trim().equalsIgnoreCase("XML")) {
			result = XMLizerUtils.deserializeXML(Object.class, StringToBeDeserialized, useCustomSerializer);
		} else if (null != type && ((String) type).trim().equalsIgnoreCase("JSON")) {
			result = JSONUtils.deserializeJSON(StringToBeDeserialized, false, useCustomSerializer);
		} else {			
			// Mirrors Serialize: the same type matching applies, and errors from the custom
			// serializer are swallowed except for a refused or failed canDeSerialize.
			if(useCustomSerializer == true){
				SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy(); 
				if(null != serializerProxy){
					boolean canDeserialize = false; 
					try {
						canDeserialize = serializerProxy.canDeSerialize(type);
						if(canDeserialize){
							result = serializerProxy.deserialize(StringToBeDeserialized, type, null);
						}
					} catch (Throwable e) {
						// ignored
					}
					
					if(false == canDeserialize){
						throw new TypeNotSupportedException(type);
					}				
				}
			}else{
				throw new TypeNotSupportedException(type);				
			}
		}
		
		RequestMonitorEventProcessor.onFunctionEnd("deserialize");
		
		return result;
	}

	/**
	 * Verifies if the provided access token is valid or expired
	 * 
	 * @param token
	 * @param application
	 * @return boolean
	 */
	public static boolean IsValidOauthAccesstoken(String token, String application) {
		RequestMonitorEventProcessor.onFunctionStart("IsValidOauthAccesstoken");

		boolean b = OauthTag.isValidOauthAccesstoken(token, application);
		
		RequestMonitorEventProcessor.onFunctionEnd("IsValidOauthAccesstoken");

		return b;
	}
	
	/**
	 * Invalidates the provided access token
	 * 
	 * @param token
	 * @param application
	 * @return boolean
	 */
    public static boolean InvalidateOauthAccesstoken(String token, String application) {
        RequestMonitorEventProcessor.onFunctionStart("InvalidateOauthAccesstoken");

        boolean b = OauthTag.invalidateOauthAccesstoken(token, application);

        RequestMonitorEventProcessor.onFunctionEnd("InvalidateOauthAccesstoken");

        return b;
    }

	public static class TypeNotSupportedException extends ExpressionException {
		public String type = null;

		public TypeNotSupportedException(String type) {
			this.type = type;
		}
	}
	

}
