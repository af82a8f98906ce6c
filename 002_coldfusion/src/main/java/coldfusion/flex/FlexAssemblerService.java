/*
 * Runs component operations (fill, sync, get, count, fillContains) for data-services clients. It
 * is reached either through an RMI proxy that it registers or directly by in-process callers.
 * setEnable reads settings from the runtime service, decrypts the keystore password with a seed
 * that PasswordUtils supplies through update, starts the RMI registry and binds the proxy;
 * disabling it unexports and unbinds the proxy. Each operation goes through invokeOperation, which
 * builds an invoke context from the config map, swaps the thread's FusionContext, runs the
 * component filter chain, reads the return value and then checks or converts it. Failures become
 * MessageExceptions whose detail depends on the debugging setting.
 */
package coldfusion.flex;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.flash.messaging.io.amf.TranslationUtil;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.flex.rmi.DataServicesCFProxyServer;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.flex.rmi.SSLInitializationException;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.PasswordUtils;

import flex.data.adapters.ChangeObjectImpl;
import flex.data.adapters.ChangeObjectList;
import flex.data.messages.DataMessage;
import flex.messaging.MessageException;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class FlexAssemblerService implements Observer
{
    /**
     * Tracks whether the proxy is registered. setEnable acts only when the requested state differs
     * from this, so repeated enable or disable calls do nothing.
     */
    private boolean enabled;
    /**
     * Null when no list is configured; verifyHost then accepts only the local host.
     */
    private String allowedIPs[];
    private DataServicesCFProxyServer proxy;
    private boolean useSSL;
    private String keystore;
    private char keystorePassword[];
    private String instance_id;
    private int rmiport;
    /**
     * Assigned only by update and read by decryptPassword; it stays null until PasswordUtils
     * notifies this observer.
     */
    private String seed;
    /**
     * Maps a template name to the component instance from its last successful application-scoped
     * call.
     */
    private Hashtable cfcCache;

    public FlexAssemblerService()
    {
        enabled = false;
        allowedIPs = null;

        useSSL = false;
        // This class never reassigns rmiport, so registration and unregistration use the same
        // port.
        rmiport = DataServicesRMIRegistry.getDefaultPort();
        cfcCache = new Hashtable();
    }

    /**
     * enabled becomes true only after start returns, so if start throws the flag stays false and a
     * later enable tries again. Settings are reread from the runtime service on every off-to-on
     * change.
     */
    public void setEnable(boolean enable)
        throws UnableToRegisterServerException,
            ServiceException
    {
        if(enable && !enabled)
        {
            RuntimeService runtimeService = ServiceFactory.getRuntimeService();
            useSSL = runtimeService.isEnabledRmiSSL();
            keystore = runtimeService.getKeystore();
            keystorePassword = decryptPassword(runtimeService.getKeystorePassword());
            setIP(runtimeService.getFlexAssemblerIPList());
            instance_id = runtimeService.getDataServiceId();
            start();
            enabled = true;
        }
        if(!enable && enabled)
        {
            enabled = false;
            stop();
        }
    }

    public void update(Observable observable, Object arg)
    {
        // Values from other sources, non-string values and empty strings are ignored, so an empty
        // notification never clears a seed that is already set.
        if(observable instanceof PasswordUtils && arg != null && (arg instanceof String))
        {
            String seedValue = (String)arg;
            if(seedValue != null && seedValue.length() > 0)
                seed = seedValue;
        }
    }

    private char[] decryptPassword(String encryptedPassword)
    {
        // Returns null for a null or empty password; otherwise it decrypts with whatever seed is
        // current at the time of the call.
        if(encryptedPassword != null && encryptedPassword.length() > 0)
        {
            encryptedPassword = PasswordUtils.decryptPassword(encryptedPassword, seed);
            return encryptedPassword.toCharArray();
        } else
        {
            return null;
        }
    }

    public void start()
        throws UnableToRegisterServerException,
            ServiceException
    {
        // The observer is registered before the registry starts and the proxy is bound;
        // java.util.Observable does not add the same observer twice, so repeated starts do not
        // duplicate it.
        PasswordUtils.getInstance().addObserver(this);
        DataServicesRMIRegistry.startRegistry();
        registerServer();
    }

    public void stop()
    {
        unregisterServer();
    }

    public void setIP(String list)
    {
        if(list == null || list.length() == 0)
        {
            allowedIPs = null;
        } else
        {
            StringTokenizer tokenizer = new StringTokenizer(list, ",");
            int count = tokenizer.countTokens();
            String ips[] = new String[count];
            for(int j = 0; tokenizer.hasMoreTokens(); j++)
                ips[j] = tokenizer.nextToken().trim();

            allowedIPs = ips;
        }
    }

    public void setInstanceId(String id)
    {
        instance_id = id;
    }

    // Without an allowed IP list, only the local host is accepted
    public boolean verifyHost(String host)
    {
        try
        {
            // The host is resolved first, so a host name argument is compared by its address; a
            // failed lookup returns false.
            InetAddress address = InetAddress.getByName(host);
            String remote = address.getHostAddress();
            if(allowedIPs != null && allowedIPs.length > 0)
            {
                for(int i = 0; i < allowedIPs.length; i++)
                {
                    if(allowedIPs[i].equals(remote))
                        return true;
                    // An entry that IPAddressUtils.isLocalHost accepts also admits a remote
                    // address equal to this machine's own address.
                    if(!IPAddressUtils.isLocalHost(allowedIPs[i]))
                        continue;
                    InetAddress localHost = InetAddress.getLocalHost();
                    if(localHost.getHostAddress().equals(remote))
                        return true;
                }

                // With a non-empty list, the plain local host default below no longer applies.
                return false;
            }
            InetAddress localHost = InetAddress.getLocalHost();
            if(!localHost.getHostAddress().equals(remote))
                return false;
            return true;
        }
        catch(UnknownHostException e) { return false; }
    }

    public List fill(String template, Object args[], Map config)
        throws RemoteException
    {
        Object ret = invokeOperation("fill", template, args, config);
        List result = null;
        // An array result is wrapped with Arrays.asList, which gives a fixed-size view; a List is
        // returned as is. Null or any other type raises RemoteException.
        if(ret != null && ret.getClass().isArray())
            result = Arrays.asList((Object[])ret);
        else
        if(ret instanceof List)
            result = (List)ret;
        else
            throw new RemoteException("Return value from CFC fill method is not an Array or a Query.");
        return result;
    }

    public List sync(String template, List changes, Map config)
        throws RemoteException
    {
        // The whole change list is passed as the single component argument.
        Object syncArgs[] = {
            changes
        };
        Object ret = invokeOperation("sync", template, syncArgs, config);
        if(ret instanceof List)
            return (List)ret;
        if(ret != null && ret.getClass().isArray())
            return Arrays.asList((Object[])ret);
        else
            throw new RemoteException("Return value from CFC sync method is not an Array");
    }

    public Object get(String template, Map uid, Map config)
    {
        Object getArgs[] = {
            uid
        };
        // The value is returned without any type check; the uid map is the only argument.
        return invokeOperation("get", template, getArgs, config);
    }

    public Integer count(String template, Object args[], Map config)
        throws RemoteException
    {
        Object ret = invokeOperation("count", template, args, config);
        // Non-Integer results go through Cast._int, and any failure there becomes a
        // RemoteException.
        if(ret instanceof Integer)
            return (Integer)ret;
        try
        {
            return new Integer(Cast._int(ret));
        }
        catch(Exception e)
        {
            throw new RemoteException("Return value from CFC count method is not numeric");
        }
    }

    public boolean fillContains(String template, Object args[], Object item, Boolean isCreate, Map config)
        throws RemoteException
    {
        // The fill arguments, the item and isCreate are passed as three positional component
        // arguments.
        Object cfcArgs[] = {
            args, item, isCreate
        };
        Object ret = invokeOperation("fillContains", template, cfcArgs, config);
        try
        {
            return Cast._boolean(ret);
        }
        catch(Exception e)
        {
            throw new RemoteException("Return value from CFC fillContains method is not a boolean");
        }
    }

    private Object invokeOperation(String op, String template, Object args[], Map config)
    {
    	// onRequestEnd below is reached only on success, because the catch block always throws.
    	RequestMonitorEventProcessor.onRequestStart();
        Object ret = null;
        RemotingContext remotingContext = RemotingContext.getCurrent();
        // An existing RemotingContext on the thread is reused; otherwise one is created and
        // installed, and the finally block removes it again.
        if(remotingContext == null)
        {
            remotingContext = new RemotingContext();
            RemotingContext.setCurrent(remotingContext);
        }
        CFCInvokeContext cfcContext = new CFCInvokeContext();
        boolean cache = false;
        String scope = (String)config.get("scope");
        // Application-scoped components are reused across calls
        if("application".equals(scope))
        {
            // On the first call the cache has no entry and the template is null. cache marks that
            // the instance used must be stored back after the call.
            cfcContext.template = (TemplateProxy)cfcCache.get(template);
            cache = true;
        } else
        if("session".equals(scope));
        remotingContext.setCfArraysToLists(true);
        // Serializers and the access, property-case and metadata settings from config are applied
        // only when the call is not a pass-through from the component-specific endpoint.
        if(!remotingContext.isCallthroughCFSpecificEndPoint())
        {
            cfcContext.outSerializer = new CFASSerializer();
            cfcContext.inSerializer = new CFASDeserializer();
            Map accessProperties = (Map)config.get("access");
            if(accessProperties != null)
            {
                String value = (String)accessProperties.get("use-mappings");
                if(value != null)
                    remotingContext.setUseMappings(Boolean.valueOf(value));
                value = (String)accessProperties.get("method-access-level");
                // Only the value "public" changes remote access, turning it off; any other value
                // leaves the current setting.
                if("public".equals(value))
                    remotingContext.setRemoteAccess(false);
            }
            remotingContext.setProperties(config);
            Map propertyCase = (Map)config.get("property-case");
            if(propertyCase != null)
                remotingContext.setProperties(propertyCase);
            Map metadata = (Map)config.get("metadata");
            if(metadata != null)
            {
                String rowType = (String)metadata.get("query-row-type");
                if(rowType != null)
                    remotingContext.setQueryRowType(rowType);
            }
        }
        cfcContext.cfc = template;
        cfcContext.cfcAlias = cfcContext.cfc;
        // Monitoring is turned off when a request context already exists on the thread, which
        // means this call is nested inside another request.
        if(FusionContext.getCurrent() != null)
            cfcContext.enableMonitoring = false;
        cfcContext.clientId = (String)config.get("clientId");
        cfcContext.useMappings = remotingContext.isUseMappings();
        cfcContext.remoteAccess = remotingContext.isRemoteAccess();
        // For pass-through calls the arguments arrive in Flex form. A change list is converted and
        // translated, and for get each argument is deserialized. The caller's args array is
        // modified in place.
        if(remotingContext.isCallthroughCFSpecificEndPoint() && args != null && args.length > 0)
        {
            if(args[0] instanceof ChangeObjectList)
            {
                convertCFArrayToJava((ChangeObjectList)args[0]);
                args[0] = TranslationUtil.translate(((List)args[0]).toArray());
            } else
            if(op != null && op.equalsIgnoreCase("get"))
            {
                CFASDeserializer deserializer = new CFASDeserializer();
                for(int i = 0; i < args.length; i++)
                    args[i] = deserializer.translate(args[i]);

            }
        }
        cfcContext.username = (String)config.get("remote-username");
        cfcContext.password = (String)config.get("remote-password");
        cfcContext.setMethod(op, args);
        // The current context is saved and cleared so that initializeCFCFusionContext builds a
        // fresh one; the finally block puts the saved one back.
        FusionContext oldFusionContext = FusionContext.getCurrent();
        try
        {
            if(oldFusionContext != null)
                FusionContext.setCurrent(null);
            FusionContext fusionContext = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, null, null);
            String clientHost = null;
            try
            {
                // Outside an RMI call, for example through the local proxy, getClientHost throws.
                // The address then comes from the outer request if there is one, and stays null
                // otherwise.
                clientHost = RemoteServer.getClientHost();
            }
            catch(ServerNotActiveException e)
            {
                if(oldFusionContext != null && oldFusionContext.request != null)
                    clientHost = oldFusionContext.request.getRemoteAddr();
            }
            ((DummyHttpServletRequest)fusionContext.request).setAddr(clientHost);
            FusionFilter filterChain = CFCInvokeFilter.getComponentFilterChain(cfcContext, false);
            filterChain.invoke(fusionContext);
            // The result is read from the method map under the key "returnValue" after the filter
            // chain has run.
            ret = cfcContext.getMethod().get("returnValue");
            if(cache)
                cfcCache.put(template, cfcContext.template);
        }
        catch(Throwable ex)
        {
            // A failed call removes the cached instance, so the next application-scoped call
            // starts without one.
            if(cache)
                cfcCache.remove(template);
            RequestMonitorEventProcessor.onError(ex);
            // getFlexError always throws, so the throw here only satisfies the compiler.
            throw getFlexError("Error invoking CFC " + op + " operation:", ex);
        }
        finally
        {
            // Restores the outer context, copies the remoting application name onto it, and
            // removes the remoting context only when it was not set up by a pass-through endpoint.
            FusionContext.setCurrent(oldFusionContext);
            if(FusionContext.getCurrent() != null && RemotingContext.getCurrent() != null)
                FusionContext.getCurrent().setApplicationName(RemotingContext.getCurrent().getApplicationName());
            RemotingContext currentRemoting = RemotingContext.getCurrent();
            if(currentRemoting != null && !currentRemoting.isCallthroughCFSpecificEndPoint())
                RemotingContext.removeCurrent();
            RequestLifecycleListener.onRequestEnd(4, null);
        }
        RequestMonitorEventProcessor.onRequestEnd();
        return ret;
    }

    // Replaces CF arrays inside change message bodies with plain Java arrays
    private void convertCFArrayToJava(ChangeObjectList changeObjectList)
    {
        if(changeObjectList != null)
        {
            Object changes[] = changeObjectList.toArray();
            if(changes != null)
            {
                for(int i = 0; i < changes.length; i++)
                {
                    Object change = changes[i];
                    if(change instanceof ChangeObjectImpl)
                    {
                        DataMessage message = ((ChangeObjectImpl)change).getMessage();
                        if(message != null)
                        {
                            Object body = message.getBody();
                            // Each change's message body is updated in place through Array.set.
                            // For example, a body of [FastArray, "x"] becomes [Object[], "x"].
                            if(body.getClass().isArray())
                            {
                                for(int j = 0; j < Array.getLength(body); j++)
                                {
                                    Object element = Array.get(body, j);
                                    if(element instanceof FastArray)
                                    {
                                        element = ((FastArray)element).toArray();
                                        Array.set(body, j, element);
                                    }
                                }

                            }
                        }
                    }
                }

            }
        }
    }

    private void registerServer()
        throws UnableToRegisterServerException,
            SSLInitializationException
    {
        try
        {
            // With port 1099 and id "cf1", the proxy is bound as
            // "//localhost:1099/cfassembler/cf1". rebind replaces any binding already under that
            // name.
            if(useSSL)
                proxy = DataServicesCFProxyServer.create(this, keystore, keystorePassword);
            else
                proxy = DataServicesCFProxyServer.create(this);
            String path = "//localhost:" + rmiport + "/" + "cfassembler/" + instance_id;
            Naming.rebind(path, proxy);
        }
        catch(SSLInitializationException sslEx)
        {
            // SSL setup failures pass through unchanged; every other failure is wrapped in
            // UnableToRegisterServerException.
            throw sslEx;
        }
        catch(Exception e)
        {
            throw new UnableToRegisterServerException(e);
        }
    }

    private void unregisterServer()
    {
        try
        {
            // The forced unexport removes the proxy even while calls are pending. Any exception,
            // including one raised before start has created a proxy, is ignored, and if the
            // unexport fails the unbind is skipped.
            UnicastRemoteObject.unexportObject(proxy, true);
            proxy = null;
            String path = "//localhost:" + rmiport + "/" + "cfassembler/" + instance_id;
            Naming.unbind(path);
        }
        catch(Exception e) { }
    }

    private MessageException getFlexError(String message, Throwable ex)
    {
        // Logs the error and always throws. NeoException errors get a prefixed message, a custom
        // error code when present, and either full details or a pointer to the administrator
        // setting, depending on the robust-exception option.
        CFLogs.APPLICATION_LOG.error(ex);
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        boolean robust = debuggingService.isRobustEnabled();
        if(ex instanceof NeoException)
        {
            MessageException error = new MessageException("Unable to invoke CFC - " + message + ex.getMessage());
            if(ex instanceof CustomException)
                error.setCode(((CustomException)ex).getErrorCode());
            if(robust)
            {
                error.setDetails(((NeoException)ex).getDetail());
                HashMap extendedData = new HashMap();
                extendedData.put("type", ((NeoException)ex).getType());
                Throwable rootCause = ((NeoException)ex).getRootCause();
                if(rootCause != null)
                    extendedData.put("rootcause", rootCause.toString());
                extendedData.put("stacktrace", parseStackTrace(ex.getStackTrace()));
                error.setExtendedData(extendedData);
            } else
            {
                error.setDetails("For details, turn on Robust Exception Information in the ColdFusion Administrator");
            }
            throw error;
        }
        // The exception's message is preferred, with toString as the fallback when the message is
        // null; for example, a bare NullPointerException yields "java.lang.NullPointerException".
        String detail = ex.toString();
        if(ex.getMessage() != null)
            detail = ex.getMessage();
        MessageException genericError = new MessageException(message + detail);
        if(robust)
        {
            HashMap extendedData = new HashMap();
            extendedData.put("stacktrace", parseStackTrace(ex.getStackTrace()));
            genericError.setExtendedData(extendedData);
        }
        throw genericError;
    }

    private String[] parseStackTrace(StackTraceElement stack[])
    {
        // Produces one string per stack frame, in the same order, for the extended data sent to
        // the client.
        String rows[] = new String[stack.length];
        for(int i = 0; i < stack.length; i++)
            rows[i] = stack[i].toString();

        return rows;
    }

    /**
     * An inner, non-static class, so creating it needs an enclosing FlexAssemblerService. err
     * holds cause.toString(), which requires a non-null cause.
     */
    public class UnableToRegisterServerException extends ApplicationException
    {

        public String err;

        public UnableToRegisterServerException(Throwable cause)
        {
            super(cause);
            err = cause.toString();
        }
    }
}
