/*
 * Runs a remote call to a ColdFusion component method inside a chain of fusion filters, and stores
 * the result back in the call map. getComponentFilterChain wraps a CFCInvokeFilter in application
 * and datasource filters, plus monitoring, debug, license and path filters where enabled.
 * initializeCFCFusionContext prepares the per-thread FusionContext that the chain then receives.
 * invoke resolves the component proxy once and keeps it in the CFCInvokeContext, calls the method
 * directly or through the application's OnCfcRequest handler, then converts
 * fusionContext.returnValue using the method's declared return type and puts it under
 * "returnValue". Arguments go through the input deserializer unless the remoting context marks a
 * ColdFusion-specific endpoint.
 */
package coldfusion.flash.filter;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.eventgateway.EventContext;
import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.flash.messaging.io.amf.TranslationUtil;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCServlet;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CFCInvokeFilter extends FusionFilter {

    private static Logger logger = CFLogs.SERVER_LOG;
    /**
     * Holds the request inputs and the resolved component proxy; invoke writes cfcContext.template
     * on the first call and reuses it on later calls with the same context.
     */
    private CFCInvokeContext cfcContext;

    public CFCInvokeFilter(CFCInvokeContext cfcContext) {
        super(null);
        this.cfcContext = cfcContext;
    }

    /**
     * Passes no application event proxy, so this path never routes through OnCfcRequest.
     */
    public void invoke(FusionContext fusionContext) throws java.lang.Throwable {
        invoke(fusionContext, null);
    }

    public void invoke(FusionContext fusionContext, AppEventInvoker appProxy) throws java.lang.Throwable {

        // Must come first: the application name lookup below reads FusionContext.getCurrent().
        FusionContext.setCurrent(fusionContext);

        // The value the finally block hands back to setUseMappings. It is taken from
        // setUseMappings(true) below, or from setIsRemoting if the call fails before that point.
        boolean useMap = true;
        RemotingContext rContext = RemotingContext.getCurrent();
            // A RemotingContext is created if the thread has none, so the later
            // isCallthroughCFSpecificEndPoint checks always have an object to ask.
            if (rContext == null) {
                rContext = new RemotingContext();
                RemotingContext.setCurrent(rContext);
            }

        rContext.setApplicationName(FusionContext.getCurrent().getApplicationName());

        try {
            if (cfcContext.username != null)
                fusionContext.setSecureCredentials(cfcContext.username, cfcContext.password);

            useMap = fusionContext.setIsRemoting(cfcContext.remoteAccess);
            fusionContext.setUseMappings(cfcContext.useMappings);

            // A null template means this context has not resolved its component yet; resolution
            // happens once and the proxy is stored for later calls.
            if (cfcContext.template == null) {

                try {
                    // With doNotResolvePath the cfc string is used directly as a file path, and no
                    // name or mapping lookup is done.
                    if (cfcContext.doNotResolvePath) {
                        File cfc = new File(cfcContext.cfc);
                        cfcContext.template = coldfusion.runtime.TemplateProxyFactory.resolveFile(
                        fusionContext.pageContext, cfc);
                    } else {

                        coldfusion.runtime.TemplateProxy instance;

                        // With mappings on, the component is found by its alias. Otherwise the
                        // dotted name becomes a path under the web root.
                        if (fusionContext.getUseMappings())
                            instance = (TemplateProxy) ComponentProxyFactory.getProxy(cfcContext.cfcAlias, fusionContext.pageContext, null, null);
                        else{
                            // For example, "a.b.Comp" becomes "/a/b/Comp.cfc" where the separator
                            // is '/', and getRealPath then maps that into the file system.
                            String calledPage = convertComponentAddress(cfcContext.cfc);

                            calledPage = fusionContext.getServlet().getServletConfig().getServletContext().getRealPath(calledPage);
                            File cfcFile = new File(calledPage);

                            instance = coldfusion.runtime.TemplateProxyFactory.resolveName(null,
                                    fusionContext.pageContext,
                                    cfcFile, cfcContext.cfc, true, null);
                        }

                        cfcContext.template = instance;
                    }
                } catch(Exception e) {
                    throw e;
                } catch(Throwable ex) {
                    logger.error("Error invoking CFC [" + cfcContext.cfc + "]", ex);
                    throw new CfJspPage.NoSuchTemplateException(cfcContext.cfcAlias);
                }

                // Binds the newly resolved page's scopes to this request's fusion context before
                // any method runs on it.
                cfcContext.template.page = cfcContext.template.setupScopesForInvoke(
                    cfcContext.template.page.pageContext,
                    fusionContext);

            } else {
                // A reused proxy only needs its symbol table reset for the new request.
                fusionContext.SymTab_initForRequest(true);
            }

            // Mappings are forced on while the method runs; the previous value is restored in
            // finally.
            useMap = fusionContext.setUseMappings(true);
            Map methodCall  = cfcContext.getMethod();
            String method = (String)methodCall.get("method");

            // When Application.cfc defines OnCfcRequest, that handler receives the component name,
            // method name and arguments, and the method is not called directly.
            if (appProxy != null && appProxy.isMethodPresent("OnCfcRequest")) {
                // Form the args, method paired array for OnCfcRequest(name, args)
                invokeOnCFCRequest(methodCall, rContext, appProxy, method, fusionContext);
            }
            else {
                // Monitoring...
                RequestMonitorEventProcessor.setRequestFunctionName(method);
                invokeMethod(methodCall, rContext, method, fusionContext);
            }

            // If the method is not found, use the metadata of onMissingMethod
            if (cfcContext.template.get(method)==null)
            {
                method = "onMissingMethod";
            }

            Object methodMetaData = null;
            try{
                // A metadata failure is swallowed only when OnCfcRequest handled the call, since
                // the method need not exist then. methodMetaData stays null, and the result is
                // converted without a declared type.
                methodMetaData = cfcContext.template.getMethodMetaData(method);
            }catch(Exception e){
                if(!(appProxy != null && appProxy.isMethodPresent("OnCfcRequest"))){
                    throw e;
                }
            }

            // There are three result shapes. A ColdFusion-specific endpoint converts with
            // TranslationUtil when a returnType is declared. With no output serializer the raw
            // value is stored. Otherwise outSerializer converts the value, typed or untyped.
            if(rContext.isCallthroughCFSpecificEndPoint()){
                String type = (methodMetaData != null) ? (String)((AttributeCollection)methodMetaData).get("returnType") : null;
                Object value = null;
                if(type != null){
                    value = TranslationUtil.translate(fusionContext.returnValue, type);
                }else{
                    value = fusionContext.returnValue;
                }
                methodCall.put("returnValue", value);
            }
            else if (cfcContext.outSerializer == null)
                methodCall.put("returnValue", fusionContext.returnValue);
            else
            {
                String type = (methodMetaData != null) ? (String)((AttributeCollection)methodMetaData).get("returnType") : null;

                Object value = null;
                if(type != null)
                    value = cfcContext.outSerializer.translate(fusionContext.returnValue, type);
                else
                    value = cfcContext.outSerializer.translate(fusionContext.returnValue);

                methodCall.put("returnValue", value);
            }

        } finally {
            // Runs even when the call throws, so the mappings setting does not leak into later
            // work on this context.
            fusionContext.setUseMappings(useMap);
        }

    }

    /**
     * Mirrors invokeMethod's four cases but passes the array [fully qualified component name,
     * method, arguments] to OnCfcRequest. Named "mapArgs" take precedence over positional "args"
     * whenever both are present.
     */
    private void invokeOnCFCRequest(Map methodCall, RemotingContext rContext,
                                    AppEventInvoker appProxy,
                                    String method,
                                    FusionContext fusionContext) throws Throwable
    {
        if (methodCall.get("mapArgs") != null)
        {
            if(rContext.isCallthroughCFSpecificEndPoint()){
                fusionContext.returnValue = appProxy.OnCfcRequest(
                    new Object[] { cfcContext.template.getCfcFullyQualifiedName(), method,
                                    (Map)methodCall.get("mapArgs")
                                 }, fusionContext);
            }else{
                fusionContext.returnValue = appProxy.OnCfcRequest(
                        new Object[] { cfcContext.template.getCfcFullyQualifiedName(), method,
                                        translateArgs((Map)methodCall.get("mapArgs"), cfcContext.inSerializer)
                                      }, fusionContext);
            }
        }
        else
        {
            if(rContext.isCallthroughCFSpecificEndPoint()){
                fusionContext.returnValue = appProxy.OnCfcRequest(
                        new Object[] { cfcContext.template.getCfcFullyQualifiedName(), method,
                                        (Object[])methodCall.get("args")
                                      }, fusionContext);
            }else{
                fusionContext.returnValue = appProxy.OnCfcRequest(
                        new Object[] { cfcContext.template.getCfcFullyQualifiedName(), method,
                                        translateArgs((Object[])methodCall.get("args"), cfcContext.inSerializer)
                                      }, fusionContext);
            }
        }
    }

    /**
     * Named arguments go in the third parameter with null positional arguments, and the reverse
     * for positional ones. Deserialization is skipped only for ColdFusion-specific endpoints.
     */
    private void invokeMethod(Map methodCall, RemotingContext rContext,
                              String method,
                              FusionContext fusionContext) throws Throwable
    {
        if (methodCall.get("mapArgs") != null)
        {
            if(rContext.isCallthroughCFSpecificEndPoint()){
                fusionContext.returnValue = cfcContext.template.invoke(method, null,
                                                (Map)methodCall.get("mapArgs"), cfcContext.template.page, fusionContext);
            }else{
                fusionContext.returnValue = cfcContext.template.invoke(method, null,
                                                translateArgs((Map)methodCall.get("mapArgs"), cfcContext.inSerializer),
                                                cfcContext.template.page,
                                                fusionContext);
            }
        }
        else
        {
            if(rContext.isCallthroughCFSpecificEndPoint()){
                fusionContext.returnValue = cfcContext.template.invoke(method, (Object[])methodCall.get("args"),
                                                null, cfcContext.template.page, fusionContext);
            }else{
                fusionContext.returnValue = cfcContext.template.invoke(method,
                                                translateArgs((Object[])methodCall.get("args"), cfcContext.inSerializer),
                                                null,
                                                cfcContext.template.page,
                                                fusionContext);
            }
        }
    }

    /**
     * Reuses the thread's FusionContext or creates one. Missing request or response objects are
     * filled with dummies so a call made outside HTTP still has servlet objects. The context is
     * then made current.
     */
    public static FusionContext initializeCFCFusionContext(
            CFCInvokeContext cfcContext,
            HttpServletRequest servRequest,
            HttpServletResponse servResponse)
    {
        Servlet cfcServlet = CFCServlet.getCFCServlet();

        FusionContext fusionContext = FusionContext.getCurrent();

        if (fusionContext == null) {
            if (servRequest == null)
                servRequest = new DummyHttpServletRequest(cfcContext.cfc);

            if (servResponse == null)
                servResponse = new DummyHttpServletResponse();

            fusionContext = new FusionContext();
            fusionContext.setServletObjects(cfcServlet, servRequest, servResponse);
        }
        else {
            // When a context already exists, the servRequest and servResponse arguments are
            // replaced by the context's own objects or by dummies.
            if (fusionContext.request == null)
                servRequest = new DummyHttpServletRequest(cfcContext.cfc);
            else
                servRequest = fusionContext.request;

            if (fusionContext.response == null)
                servResponse = new DummyHttpServletResponse();
            else
                servResponse = fusionContext.response;

            // An existing context's servlet takes precedence over the CFC servlet.
            if (fusionContext.servlet != null)
                cfcServlet = fusionContext.servlet;

            fusionContext.setServletObjects(cfcServlet, servRequest, servResponse);
        }

        fusionContext.setIsRemoting(cfcContext.remoteAccess);
        fusionContext.setUseMappings(cfcContext.useMappings);
        fusionContext.setPagePath(cfcContext.cfc);
        fusionContext.setSecureCredentials(cfcContext.username, cfcContext.password);

        // A client id yields an event-gateway context of type "cfcinvoke" that uses the id as both
        // session and originator.
        if( cfcContext.clientId != null ) {
            coldfusion.eventgateway.EventContext ectx = new coldfusion.eventgateway.EventContext( );
            ectx.sessionId = cfcContext.clientId;
            ectx.originatorID = cfcContext.clientId;
            ectx.gwType = "cfcinvoke";
            ectx.gwID = "";
            fusionContext.setEventContext( ectx );
        }

        FusionContext.setCurrent(fusionContext);
        return fusionContext;
    }

    /**
     * The chain is built inside out, each filter wrapping the previous one. At run time
     * DatasourceFilter is entered first and CFCInvokeFilter last, so the path is resolved before
     * ApplicationFilter runs.
     */
    public static FusionFilter getComponentFilterChain(CFCInvokeContext cfcContext, boolean needsFormScope) {
        FusionFilter filter = new CFCInvokeFilter(cfcContext);

        filter = new ApplicationFilter(filter, 0);

        if (cfcContext.enableMonitoring) {
            // The label tells Flash Remoting calls, which have a RemotingContext on the thread,
            // apart from plain CFC requests.
            if(RemotingContext.getCurrent() != null){
                filter = new MonitoringFilter(filter, "FLASH REMOTING REQUEST");
            }else{
		filter = new MonitoringFilter(filter, "CFC REQUEST");
            }
        }

        if (cfcContext.enableDebug &&
            ServiceFactory.getDebuggingService().isEnabled()) {
            filter = new CFCInvokeDebugFilter(filter, cfcContext);
        }
		if (LicenseManager.isSingleIP())
		{
            filter = new LicenseFilter(filter);
		}

        // Skipped for literal file paths, matching invoke's doNotResolvePath branch.
        if(!cfcContext.doNotResolvePath)
            filter = new CFCInvokePathFilter(filter);

        filter = new ClientScopePersistenceFilter(filter);
        filter = new GlobalsFilter(filter, needsFormScope);

        filter = new DatasourceFilter(filter);
        return filter;
    }

    static public class InvalidInvokeException extends ApplicationException {
        public String cfcname;

        public InvalidInvokeException(String cfcname) {
            this.cfcname = cfcname;
        }
    }

    /**
     * A null deserializer returns the same array. Otherwise a new array of the same length is
     * built, with nulls swapped for the EMPTY_STRING_FOR_NULL placeholder before translation, so
     * [null, 5] becomes [translate(placeholder), translate(5)].
     */
    private Object[] translateArgs(Object[] params, CFASDeserializer deserializer)
	{
		if (deserializer == null)
			return params;

		Object[] list = new Object[params.length];
		for(int i=0; i<params.length; i++)
		{
			Object res = null;
			if(params[i] == null)
				res = ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL;
			else
				res = params[i];
			list[i] = deserializer.translate(res);
		}

		return list;
	}

	/**
	 * Returns a new Struct. Unlike the array version, null values become the placeholder without
	 * being passed through the deserializer.
	 */
	private Map translateArgs(Map params, CFASDeserializer deserializer)
	{
		if (deserializer == null)
			return params;

		Struct list = new Struct();
		Iterator itr = params.keySet().iterator();
		while(itr.hasNext())
		{
			Object key = itr.next();
			Object res = null;
			if(params.get(key) == null)
				res = ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL;
			else
				res = deserializer.translate(params.get(key));
			list.put(key, res);
		}

		return list;
	}

    /**
     * Every dot becomes the platform separator, and a leading separator and ".cfc" are added, so
     * "a.b.Comp" becomes "/a/b/Comp.cfc" on Unix.
     */
    public static String convertComponentAddress(String str)
    {
      char sep = File.separatorChar;
      str = str.replace('.', sep);
      return sep + str + ".cfc";
    }
}
