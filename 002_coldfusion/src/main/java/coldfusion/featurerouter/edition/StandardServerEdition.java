package coldfusion.featurerouter.edition;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.EFRContext;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.RequestEndListener;
import coldfusion.featurerouter.handler.FeatureRouterHandler;
import coldfusion.featurerouter.handler.standard.GenericStandardRouterHandler;
import coldfusion.featurerouter.handler.standard.StandardCFThreadHandler;
import coldfusion.featurerouter.handler.standard.StandardMonitoringServiceImpl;
import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ServiceFactory;
import coldfusion.thread.CFThreadHandler;
import coldfusion.util.DynamicSemaphore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents a standard server edition and all its associated building blocks
 */

public class StandardServerEdition extends AbstractServerEdition
{
    /**
     * Created with one permit in the constructor, so at most one holder at a time.
     */
    private DynamicSemaphore efrSemaphore = null;
    private static HashMap featureConfigMap = new HashMap();
    public static final int requestCountLimit =1;
    /**
     * Read once when the class loads; later changes to the pool size are not reflected.
     */
    public static final Integer max_cfthreads_per_request = new Integer(ServiceFactory.getRuntimeService().getCFThreadPoolSize());
    public static final String handler_key = "handler";
    public static final String max_cfThreads_key = "max_cf_threads";
    public static final GenericStandardRouterHandler genericHandler = new GenericStandardRouterHandler();
    private ArrayList requestEndListeners = new ArrayList();
    /**
     * One shared handler instance is returned to every caller.
     */
    private static final CFThreadHandler cfThreadHandler = new StandardCFThreadHandler();

    public StandardServerEdition(String editionName)
    {
        super(editionName);
        // single permit: only one thread at a time may hold the enterprise feature lock
        efrSemaphore = new DynamicSemaphore(requestCountLimit);

    }
    
    /**
     * Only gateway features skip the lock; every other code, including unknown ones, requires it.
     */
    public boolean featureRequiresEnterpriseLock(int featureCode)
    {
        if(isGatewayFeature(featureCode)){
            return false;
        }
        return true;
    }
    
    /**
     * Order matters: unlicensed features fail before any waiting, and a request already timed out
     * never takes the lock. The lock is not released in this method.
     */
    public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException
    {
        if(!isFeatureAllowed(featureCode))
            throw new FeatureNotAvailableException(featureCode);

        if(RequestMonitor.isRequestTimedOut())
            throw new RequestTimedOutException(tagName);

        if(featureRequiresEnterpriseLock(featureCode)){
            acquireEnterpriseFeatureLock();
        }

        callRouterHandler(featureCode, params);

        //the request can time out during the call to the router handler
        if(RequestMonitor.isRequestTimedOut())
            throw new RequestTimedOutException(tagName);
    }

    /**
     * Codes without a config entry go to the shared generic handler with a null config; a config
     * entry must hold a FeatureRouterHandler under handler_key.
     */
    private void callRouterHandler(int featureCode, Map params)
    {
        Integer code = new Integer(featureCode);
        Object obj = featureConfigMap.get(code);
        if(obj == null){
            genericHandler.handleRouterRequest(featureCode, null,params); //for the default edition configuration, we use a generic handler for all the features
            return;
        }
        Map configMap = (Map) obj;
        FeatureRouterHandler handler = (FeatureRouterHandler)configMap.get(handler_key);
        handler.handleRouterRequest(featureCode, configMap,params);
    }


    public void onRequestEnd(Map params)
    {
        // The thread context is notified before the listeners, which run in registration order.
        EFRContext ctx = EFRContext.getThreadLocal();
        if(ctx != null)
           ctx.onRequestThreadEnd();
        Iterator it = requestEndListeners.iterator();
        while(it.hasNext()){
            RequestEndListener listener = (RequestEndListener) it.next();
            listener.onRequestEnd(params);
        }
    }

    public boolean isFeatureAllowed(int featureCode)
    {
        // Deny list: the listed codes are refused in this edition and any other code is allowed.
        if(featureCode == EFRConstants.multi_server_monitoring.intValue() || featureCode == EFRConstants.server_monitoring_and_api.intValue() || featureCode == EFRConstants.support_64_bit_solaris.intValue()
                 || featureCode == EFRConstants.request_limit_management.intValue() || featureCode == EFRConstants.os_vertualization_support.intValue()
                 || featureCode == EFRConstants.fips_140_strong_cryptography.intValue() || featureCode == EFRConstants.web_multi_instance_manager.intValue()
                 || featureCode == EFRConstants.web_cluster_manager.intValue()|| featureCode == EFRConstants.j2ee_package_deploy.intValue()
                 || featureCode == EFRConstants.multi_server_instances.intValue() || featureCode == EFRConstants.instance_clustering.intValue()
                 || featureCode == EFRConstants.enterprise_data_drivers.intValue() || featureCode == EFRConstants.full_j2ee_server_included.intValue()
                 || featureCode == EFRConstants.enterprise_server_security.intValue() || featureCode == EFRConstants.orm_search.intValue()
                 || featureCode == EFRConstants.websocket_cluster.intValue() || featureCode == EFRConstants.scheduler_new_features.intValue()
                 || featureCode == EFRConstants.solr_enhancements.intValue() || featureCode == EFRConstants.pdf_digital_signatures.intValue()
                 || featureCode == EFRConstants.restricted_ddx.intValue() || featureCode == EFRConstants.multi_host_support.intValue()
                 || featureCode == EFRConstants.security_analyzer.intValue() ){
            return false;
        }
        else{
            return true;
        }
    }

    public void addRequestEndListener(RequestEndListener listener)
    {
        // Listeners are only added, never removed, and each is called on every request end.
        requestEndListeners.add(listener);
    }

    public int getMaxSimultaneousCFThreads()
    {
        return max_cfthreads_per_request.intValue();
    }

    public void acquireEnterpriseFeatureLock()
    {
        // The per-thread context records whether this thread already holds the permit, so nested
        // feature calls do not take a second one.
        boolean needToAcquireLock = true;
        EFRContext ctx = EFRContext.getThreadLocal();
        if(ctx == null){
            ctx = new EFRContext();
            EFRContext.setThreadLocal(ctx);
        }
        else if(ctx.isEnterpriseLockTaken()){
            needToAcquireLock =false; //nested call; this thread already holds the lock
        }
        try{

            if(!needToAcquireLock)
                return;
            synchronized(ctx)
            {
                // Rechecked under the context's monitor; the flag is set only after acquire
                // returns.
                if(!ctx.isEnterpriseLockTaken())
                {
                    efrSemaphore.acquire();
                    ctx.setEnterpriseLockTaken(true);
                }
            }

        }
        catch(InterruptedException ie)
        {
        }
    }

    public void releaseEnterpriseFeatureLock()
    {
        efrSemaphore.release();
    }

    public void onCFThreadEnd()
    {
        EFRContext ctx = EFRContext.getThreadLocal();
        if(ctx != null)
            ctx.onCFThreadEnd();
    }

    public void onCFThreadCreated()
    {
        // Created on demand here, unlike the start and end callbacks, which do nothing when the
        // thread has no context.
        EFRContext ctx = EFRContext.getThreadLocal();
        if(ctx == null){
            ctx = new EFRContext();
            EFRContext.setThreadLocal(ctx);
        }

        ctx.onCFThreadCreated();
    }

    public void onCFThreadStarted()
    {
        EFRContext ctx = EFRContext.getThreadLocal();
        if(ctx != null)
            ctx.onCFThreadStarted();
    }
    
    public MonitoringService createMonitoringService(File config){
        return new StandardMonitoringServiceImpl(config);
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir){
        return new ArchiveDeployServiceImpl(config,rootDir);
    }
    
    public CFThreadHandler getCFThreadHandler(){
        return cfThreadHandler;
    }


}
