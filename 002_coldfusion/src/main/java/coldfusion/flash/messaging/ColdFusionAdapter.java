/*
 * Adapts Flex remoting messages into ColdFusion component calls. initialize reads the
 * destination's source and its access, case and serialization settings into fields. invoke copies
 * those fields into the thread's RemotingContext, unless an endpoint already marked that context
 * as a callthrough. It then builds a CFCInvokeContext from the message and runs the component
 * filter chain. It swaps the thread's FusionContext out for the call and restores it afterwards.
 * Any failure is logged and rethrown as a MessageException carrying debug detail that depends on
 * the robust-exception setting.
 */
package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ASObject;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.remoting.RemotingDestination;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**************************
ColdFusion ServiceAdapter extension
**************************/

public class ColdFusionAdapter extends ServiceAdapter{

    /**
     * Name of the request attribute that invoke reads; a value of "true" (any case) limits the
     * call to the components in ALLOWEDCFCs.
     */
    public static final String CALLFROMJETTY = "callfromjetty";
    /**
     * Comma-separated list of the only components callable when the request attribute is set;
     * isAllowedCFC compares each entry exactly and case-sensitively.
     */
    private static String ALLOWEDCFCs = "CFIDE.adminapi.administrator,CFIDE.adminapi.accessmanager,CFIDE.adminapi.servermonitoring";
    /**************************
    Stores invoke filter settings.
    **************************/
    private String sourceCFC;
    /**
     * Defaults stay in force when initialize returns early or the access block is absent; invoke
     * copies them into the RemotingContext.
     */
    private boolean useMappings = true;
    private boolean remoteAccess = true;
    /**
     * Stays null until initialize finds a property-case block or one of the serialization
     * settings; invoke passes it on as-is, null included.
     */
    private Map caseProperties = null;
    private static Class standServletRequestClass = null;


    static {
        try {
            ClassLoader classLoader = ColdFusionAdapter.class.getClassLoader();
            standServletRequestClass = classLoader.loadClass("flex.messaging.io.http.StandInHttpServletRequest");
        } catch (ClassNotFoundException cnfe) {
            standServletRequestClass = null;
        }
    }

    public ColdFusionAdapter() {
        // Passes false to the ServiceAdapter constructor; start also calls setManaged(false).
        super(false);
    }

    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);

        ConfigMap accessProperties = null;
        // With null or empty properties nothing is read, so sourceCFC stays null.
        if(properties != null && properties.size() != 0){
            sourceCFC = ((RemotingDestination)getDestination()).getSource();

            RemotingContext rContext = RemotingContext.getCurrent();
            if(rContext != null){
                // An endpoint has already set up this thread's context, so access and case
                // settings are not read and the defaults remain.
                if(rContext.isCallthroughCFSpecificEndPoint()){
                    return;
                }
            }
            accessProperties = properties.getPropertyAsMap("access",null);
            if(accessProperties != null){
                useMappings = accessProperties.getPropertyAsBoolean("use-mappings",useMappings);
                String methodAccess = accessProperties.getPropertyAsString("method-access-level",null);
                // Only "public" (any case) turns off remote-only access; any other value keeps
                // remoteAccess true.
                if(methodAccess != null && methodAccess.equalsIgnoreCase("public")){
                    remoteAccess = false;
                }
            }

            ConfigMap caseProp = properties.getPropertyAsMap("property-case", null);
            if (caseProp != null) {
                if (caseProperties == null) {
                    caseProperties = new HashMap();
                }

                // Each case flag is copied only when present, so absent keys stay out of the map.
                String cfcCase = caseProp.getProperty("force-cfc-lowercase");
                if (cfcCase != null) {
                    caseProperties.put("force-cfc-lowercase", cfcCase);
                }
                String queryCase = caseProp.getProperty("force-query-lowercase");
                if (queryCase != null) {
                    caseProperties.put("force-query-lowercase", queryCase);
                }
                String structCase = caseProp.getProperty("force-struct-lowercase");
                if (structCase != null) {
                    caseProperties.put("force-struct-lowercase", structCase);
                }
            }
            String accessors = properties.getProperty("use-accessors");
            String structs = properties.getProperty("use-structs");
            String serializeArray = properties.getProperty("serialize-array-to-arraycollection");
            String loadMethod = properties.getProperty("proxy-load-method");

            // These settings share caseProperties with the case flags; for example, only
            // use-structs="true" yields the map {use-structs=true}.
            if (accessors != null || structs != null || serializeArray != null || loadMethod != null) {
                if (caseProperties == null) {
                    caseProperties = new HashMap();
                }
                if (accessors != null) {
                    caseProperties.put("use-accessors", accessors);
                }
                if (structs != null) {
                    caseProperties.put("use-structs", structs);
                }
                if (serializeArray != null) {
                    caseProperties.put("serialize-array-to-arraycollection", serializeArray);
                }
                if (loadMethod != null) {
                    caseProperties.put("proxy-load-method", loadMethod);
                }
            }
        }else{
            return;
        }
    }

    public Object invoke(Message message){
        // Checked on every call, so disabling Flash Remoting at runtime rejects requests at once.
        if(!ServiceFactory.getRuntimeService().isEnabledFlashRemoting())
            throw new RuntimeException("Permission denied");

        RemotingMessage remotingMessage = (RemotingMessage)message;
        /**************************
        If cfc has been defined on server config, use it. If not use source.
        **************************/
        String cfc = sourceCFC;
        // "*" lets the client choose the component through the message's source.
        if(cfc.equals("*")){
            cfc = remotingMessage.getSource();
            if(cfc == null){
                throw new MessageException("Unable to find source to invoke");
            }
        }

        FusionContext oldFusionContext = FusionContext.getCurrent();
        HttpServletRequest hreq = FlexContext.getHttpRequest();
        if (standServletRequestClass != null && standServletRequestClass.isInstance(hreq))
        {
            // This is only a stand-in for the real HttpServletRequest,
            // so it is not passed on.
            hreq = null;
        }

        String strCallthroughCallMonitoring = null;
        if (hreq != null)
        {
            // The attribute is read only when a real servlet request is present.
            strCallthroughCallMonitoring = (String) hreq.getAttribute(CALLFROMJETTY);
        }
        boolean isCallthroughCallMonitoring = false;
        if (strCallthroughCallMonitoring != null)
        {
            isCallthroughCallMonitoring = Boolean.parseBoolean(strCallthroughCallMonitoring);
        }

        // A monitoring callthrough may reach only the allowlisted components; for example,
        // "CFIDE.adminapi.administrator" passes but a lowercase spelling does not.
        if (isCallthroughCallMonitoring && !isAllowedCFC(cfc)) {
            throw new MessageException("The current operation is not allowed from Monitoring Server.");
        }

        AcknowledgeMessage msg = null;

        // Paired with onRequestEnd in the finally block; the permission and allowlist checks above
        // run before it, so their failures are not reported to the monitor.
        RequestMonitorEventProcessor.onRequestStart();
        /**********************************
        Check if different filter settings are defined, and use those.
        **********************************/
        RemotingContext rContext = RemotingContext.getCurrent();
        if(rContext == null){
           rContext = new RemotingContext();
           RemotingContext.setCurrent(rContext);
        }
        // A callthrough endpoint supplies its own settings, so the adapter's settings are applied
        // only otherwise.
        if(!rContext.isCallthroughCFSpecificEndPoint()){
            rContext.setProperties(caseProperties);
            rContext.setRemoteAccess(remoteAccess);
            rContext.setUseMappings(useMappings);
        }

        try{
            CFCInvokeContext context = new CFCInvokeContext();
            context.useMappings = rContext.isUseMappings();
            context.remoteAccess = rContext.isRemoteAccess();
            context.enableDebug = true;

            CFASSerializer outSerializer = null;
            CFASDeserializer inDeserializer = null;
            // Without a callthrough the filter chain translates through these serializers; with
            // one, outSerializer stays null and is never used.
            if(!rContext.isCallthroughCFSpecificEndPoint()){
                outSerializer = new CFASSerializer();
                inDeserializer = new CFASDeserializer();
                context.inSerializer = inDeserializer;
                context.outSerializer = outSerializer;
            }

            context = setupCredentials(context);
            List args = remotingMessage.getParameters();

            context.cfc = cfc;
            context.cfcAlias = context.cfc;

            String method = remotingMessage.getOperation();
            // A loadDPProxy call is redirected to the configured proxy load method when one is
            // set.
            if(method != null && method.equalsIgnoreCase("loadDPProxy") && rContext.getProxyLoadMethod() != null){
                method = rContext.getProxyLoadMethod();
            }

            if(!rContext.isCallthroughCFSpecificEndPoint()){
                // A single untyped ASObject is passed as named arguments; anything else is passed
                // positionally.
                if(args.size()==1 &&  args.get(0) instanceof ASObject && ((ASObject)args.get(0)).getType() == null){
                    context.setMethod(method, (Map)args.get(0));
                }
                else{
                    context.setMethod(method, args.toArray());
                }
            }
            else{
                // CFAMFEndPoint reads ActionScript values: they become CFML values (structs, arrays) here
                Object[] cfArgs = ((List) new CFASDeserializer().translate(args.toArray())).toArray();
                if(args.size()==1 && args.get(0) instanceof ASObject && ((ASObject)args.get(0)).getType() == null){
                    context.setMethod(method, (Map)cfArgs[0]);
                }
                else{
                    context.setMethod(method, cfArgs);
                }
            }
            try{
                // Clears the caller's context so the component runs in a fresh one; the finally
                // block restores the old context.
                if (oldFusionContext != null) {
                    FusionContext.setCurrent(null);
                }
                FusionContext fusionContext = CFCInvokeFilter.initializeCFCFusionContext(context, hreq, ColdFusionPropertyProxy.amfResponse(FlexContext.getHttpResponse()));
                FusionFilter f = CFCInvokeFilter.getComponentFilterChain(context, true);
                f.invoke(fusionContext);

                // The component's result is read from the "returnValue" entry of the method map
                // that the filter chain filled in.
                Map returnData = context.getMethod();
                msg = new AcknowledgeMessage();
                msg.setBody( returnData.get("returnValue"));
                // Debug data goes out raw for a callthrough and is translated by outSerializer
                // otherwise.
                if(rContext.isCallthroughCFSpecificEndPoint()){
                    msg.setHeader("debug", context.debugData);
                }else{
                    msg.setHeader("debug", outSerializer.translate(context.debugData));
                }

            }catch(Throwable ex){
                // Every failure inside the call becomes a MessageException, which the outer
                // MessageException handler then records once.
                throw getFlexError(ex);
            }


        }catch(MessageException mEx){
            RequestMonitorEventProcessor.onError(mEx);
            throw mEx;
        }catch(Throwable t){
            RequestMonitorEventProcessor.onError(t);
            throw getFlexError(t);
        }finally{
            // Restores the caller's context even on failure and copies the remoting application
            // name into it.
            FusionContext.setCurrent(oldFusionContext);
            if(FusionContext.getCurrent() != null && RemotingContext.getCurrent() != null )
                    FusionContext.getCurrent().setApplicationName( RemotingContext.getCurrent().getApplicationName() );
            RemotingContext rContext1 = RemotingContext.getCurrent();
            // A callthrough endpoint owns the remoting context, so it is removed only when this
            // method supplied the settings.
            if(rContext1 != null && !rContext1.isCallthroughCFSpecificEndPoint() )
                RemotingContext.removeCurrent();

            RequestMonitorEventProcessor.onRequestEnd();
            RequestLifecycleListener.onRequestEnd(5, null);
        }
        return msg;
    }

    public void start(){
        // Repeated start calls do nothing after the first.
        if(isStarted())
            return;
        setManaged(false);

        super.start();
    }

    /**
     * Logs the error and always throws the MessageException it builds, so it never returns
     * normally. ColdFusion exceptions get a "Unable to invoke CFC - " prefix and a custom error
     * code when there is one. With robust exception information on, they also get detail, type,
     * root cause and stack trace; with it off, they get only a hint to enable it. Other throwables
     * keep only their message and, with robust information on, their stack trace.
     */
    private MessageException getFlexError(Throwable ex){
        CFLogs.APPLICATION_LOG.error(ex);
        DebuggingService ds =  ServiceFactory.getDebuggingService();
        boolean robust = ds.isRobustEnabled();

        if(ex instanceof NeoException){
            MessageException me = new MessageException("Unable to invoke CFC - " + ex.getMessage());

            if(ex instanceof CustomException)
                me.setCode(( (CustomException)ex).getErrorCode());
            if(robust){
                me.setDetails(( (NeoException)ex).getDetail());

                HashMap extendedData = new HashMap();
                extendedData.put("type", ((NeoException)ex).getType());
                extendedData.put("rootcause", ((NeoException)ex).getRootCause());
                extendedData.put("stacktrace", parseStackTrace(ex.getStackTrace()));

                me.setExtendedData(extendedData);
            }else{
                me.setDetails("For details, turn on Robust Exception Information in the ColdFusion Administrator");
            }
            throw me;
        }else{
            String msg = ex.toString();
            // Falls back to toString when the message is null, so the client always receives some
            // text.
            if(ex.getMessage() != null)
            msg = ex.getMessage();
            MessageException me = new MessageException(msg);
            if(robust){
                HashMap extendedData = new HashMap();
                extendedData.put("stacktrace", parseStackTrace(ex.getStackTrace()));
                me.setExtendedData(extendedData);
            }
            throw (me);
        }
    }

    /**
     * Credentials come from the Flex session, keyed by this destination's service id and
     * destination id. Without a session or stored credentials, the context keeps its username and
     * password unchanged. Null credentials become an empty password.
     */
    private CFCInvokeContext setupCredentials(CFCInvokeContext context){
        FlexSession fs = FlexContext.getFlexSession();
        if(fs != null){
            Service parentSvc = (Service)getDestination().getParent();
            FlexRemoteCredentials frcred = fs.getRemoteCredentials(parentSvc.getId(), getDestination().getId());
            if(frcred != null){
                context.username = frcred.getUsername();
                Object creds = frcred.getCredentials();
                context.password = (creds != null) ? creds.toString(): "";
            }
        }
        return context;
    }

    private static boolean isAllowedCFC(String cfc){
        // The list is split on every call; a null cfc matches no entry and returns false.
        for(String allowed : ALLOWEDCFCs.split(",")){
            if(allowed.equals(cfc)){
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the stack into one string per frame, in the same order, for the extended data sent to
     * the client.
     */
    private String[] parseStackTrace(StackTraceElement []stack){
        String []rows = new String[stack.length];
        for(int i=0;i<stack.length;i++){
            rows[i] = stack[i].toString();
        }
        return rows;

    }
}
