/*
 * Reacts to application lifecycle events for REST. When an application starts and its settings ask
 * for auto-registration, the listener registers the application's directory as a REST service
 * unless that path is already in the service's table. It then checks that any configured custom
 * serializer can be resolved. Registration and serializer failures are logged to the server log
 * and do not stop the start. onApplicationChange replays start, and the other hooks do nothing.
 */
package coldfusion.rest;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JaxRsAppEventListener implements ApplicationEventListener {
    private final static Logger logger = CFLogs.SERVER_LOG;
    @Override
    public void beforeApplicationStart(ApplicationScope appScope) {
    }
    
    private String getHostFromRequestURL(HttpServletRequest request){
        StringBuffer requestURI = request.getRequestURL();
        String pathAfterProtocol = requestURI.substring(requestURI.indexOf("//") + 2);
        return pathAfterProtocol.substring(0,pathAfterProtocol.indexOf("/"));
    }
    
    @Override
    public void onApplicationStart(ApplicationScope appScope) {
        boolean autoRegister = false;
        String serializer = null;
        if( appScope != null ) {
            Map appSettings = appScope.getApplicationSettingsMap() ;
            if( appSettings != null ) {
            	// Read before and independently of restsettings, so the serializer is validated
            	// even when auto-registration is off.
            	serializer = (String) appSettings.get("CustomSerializer");
                Map restSettings = (Map) appSettings.get("restsettings");
                if(null != restSettings){
                    Object object = restSettings.get("autoregister");
                    if(null != object)
                    autoRegister = Cast._boolean(object);
                    if(autoRegister){
                        String applicationPath = appScope.getApplicationPath();
                        File file = new File(applicationPath);
                        // The registration key is the parent of the path the scope reports, and
                        // the same value is passed below as both the old and the new path.
                        applicationPath = file.getParent();
                        JaxRsService service = ServiceFactory.getJaxRsService();
                        Object restService = service.getRestServices().get(applicationPath);
                        // An application already registered under this path is left as it is, so
                        // later starts do not register it again.
                        if(null == restService){
                            boolean useHost = true;
                            String serviceMapping = null;
                            String host = null;
                            Object serviceMappingObj = restSettings.get("serviceMapping");

                            Object useHostObj = restSettings.get("usehost");
                            Object hostObj = restSettings.get("host");
                            Object isDefaultObj = restSettings.get("isDefault");
                            boolean isDefault = false;
                            
                            if(null != hostObj){
                                host = Cast._String(hostObj).trim();
                            }
                            if(null != serviceMappingObj){
                                serviceMapping = Cast._String(serviceMappingObj).trim();
                            }
                            if(null != useHostObj){
                                useHost = Cast._boolean(useHostObj);
                            }
                            
                            // Host falls back to the current request's host only when there is no
                            // host setting. A host setting of "" or spaces trims to "" and stays
                            // empty, and usehost false leaves host null.
                            if(null == host && useHost){
                                host= getHostFromRequestURL(FusionContext.getCurrent().getRequest());
                            }
                            
                            if(null != isDefaultObj){
                                isDefault = Cast._boolean(isDefaultObj);
                            }
                            
                            // Without a serviceMapping setting, the application's name becomes the
                            // REST mapping.
                            if(null == serviceMapping){
                                serviceMapping = appScope.getName();
                            }
                            
                            try {
                                // register is false but maintainDefault is true. Because
                                // updateApplication turns register on when the old path has no
                                // entry, this call still registers a new application.
                                service.updateApplication(applicationPath, applicationPath, serviceMapping, false, isDefault, true, host);
                            } catch (Exception e) {
                                logger.error(RB.getString(this, "JaxRsAppEventListener.autoRegisterError"), e);
                            }
                        }
                    }
                }
                
            }
        }
        
        if(null != serializer)
        	validateSerializer(serializer);
    }

    private void validateSerializer(String serializer) {
    	try {
    		// Only tests that the name resolves; the result is discarded, and any Throwable is
    		// logged, not rethrown.
    		TemplateProxyFactory.resolveName(serializer, FusionContext.getCurrent().pageContext);
		} catch (Throwable e) {
			String message = RB.getString(this, "JaxRsAppEventListener.invalidSerializer", new Object[]{serializer});
			logger.error(message, e);
		}
	}

	@Override
    public void onApplicationChange(ApplicationScope appScope) {
        // onApplicationStop has no body, so this only reruns onApplicationStart with the new
        // settings.
        onApplicationStop(appScope);
        onApplicationStart(appScope);
    }

    @Override
    public void beforeApplicationStop(ApplicationScope appScope) {
    }

    @Override
    public void onApplicationStop(ApplicationScope appScope) {
    }

    /**
     * Keeps the failing serializer name and the cause's message.
     */
    public static class InvalidSerializerException extends ApplicationException {
        public final String serializer;
        public final String message;
        public InvalidSerializerException(String serializer, Throwable t) {
            super(t);
            this.serializer = serializer;
            this.message = t.getMessage();
            
        }
    }

}
