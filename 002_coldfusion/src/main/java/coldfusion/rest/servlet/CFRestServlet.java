/*
 * Front servlet for REST requests that keeps one CFRestServletContainer per application key and
 * routes each request to one of them. init sets up logging, creates the rest-skeletons output
 * directory and records every configured application pair. When discovery is allowed, only pairs
 * that generate REST docs are initialized then; the rest are built lazily on their first request.
 * containers maps keys to running containers and containersPairs maps keys to pairs; init, refresh
 * and delete keep both in step, while the default application sits apart in defaultContainer.
 * Routing tries running containers, then known but uninitialized pairs, then the default
 * application.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.RestAppAdapter;
import coldfusion.rest.RestLogHandler;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.JaxRsService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.internal.Errors;

/**
 * This class acts as an container for CFRestServletContainer's. Each
 * CFRestServletContainer container corresponds to a unique application name or
 * host. CFRestServlet class acts as an "invoke" point provided to access from
 * outside code.
 */
public class CFRestServlet extends HttpServlet {

    /**
     * Set in init and returned by getCFRestServlet, so static access sees the most recently
     * initialized instance.
     */
    private static CFRestServlet cfRestServlet;
    /**
     * Set by initRestApplication when isDefault is true, or by refreshDefaultRestApplication,
     * which points it at a container that is also held in containers.
     */
    private static CFRestServletContainer defaultContainer = null;
    private static JaxRsService service = null;
    /**
     * Running containers keyed by application key; lookups ignore case, so "Shop" and "shop" are
     * the same entry.
     */
    private final Map containers = new CaseInsensitiveMap();
    /**
     * Every known pair, including ones with no container yet; serviceUsingUninitializedContainers
     * uses it to build containers on demand.
     */
    private final Map containersPairs = new CaseInsensitiveMap();

    @Override
    public void init(ServletConfig config)
            throws ServletException {

        super.init(new ServletConfigWrapper(config));
        cfRestServlet = this;
        service = ServiceFactory.getJaxRsService();
        /**
         * Init loggers.
         */
        setupLogger();

        ServletContext application = getServletConfig().getServletContext();
        // getRealPath returns null when the container cannot map the path to a directory on disk,
        // and init then fails.
        String web_inf = application.getRealPath("/WEB-INF");
        if (web_inf == null) {
            throw new ServletException(RB.getString(this, "CFRestServlet.NoWEBINF"));
        }

        File dir = new File(web_inf + File.separator + "rest-skeletons");
        // mkdirs creates missing parents and leaves an existing directory as is; the path is
        // published as a context attribute.
        dir.mkdirs();
        application.setAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir", dir.getPath());

        // Must run after service is assigned above, because it reads the configured applications
        // from it.
        initContainerPairs();

    }

    private void initContainerPairs() {

        Map pairs = service.getRestServices();
        boolean allowRestDiscovery = ServiceFactory.getRuntimeService().isAllowRestDiscovery();
        /*
           Lazy loading: only applications that generate REST docs are initialized at startup,
           all others are marked uninitialized.
        */

        for (Object value : pairs.values().toArray()) {
            AppNameRootPair pair = (AppNameRootPair) value;
            // The pair is recorded before any init attempt, so a pair whose init fails stays known
            // and is retried on its first request.
            containersPairs.put(RestAppAdapter.getAppKey(pair), pair);
            if (allowRestDiscovery && pair.isGenrateRestDoc()) {
                try {
                    // A pair flagged as the default application is stored in defaultContainer
                    // rather than in containers.
                    initRestApplication(pair, pair.isDefaultApplication());
                } catch (ServletException e) {
                    // Only the duplicate and multiple-default exceptions can reach here;
                    // initRestApplication logs and swallows every other failure itself.
                    e.printStackTrace();
                }
            } else {
                pair.setUnInitialized();
            }
        }
    }

    /**
     * Sends warnings and above from both logger namespaces to the REST service log only, with
     * parent handlers switched off.
     */
    private void setupLogger() {

        RestLogHandler handler = new RestLogHandler(CFLogs.RESTSERVICE_LOG);

        Logger logger = Logger.getLogger("com.sun.jersey");
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.WARNING);

        logger = Logger.getLogger("javax.ws.rs");
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.WARNING);
    }

    /**
     * Builds and initializes a container for the pair and registers it. For a non-default call, an
     * existing container under the same key is a conflict. It raises
     * MultipleDefaultApplicationException, carrying the host or "default" when the host is blank,
     * for a default pair, and DuplicateApplicationException otherwise. A default pair passed with
     * isDefault false is registered in containers like any other application.
     */
    public void initRestApplication(AppNameRootPair pair, boolean isDefault) throws ServletException {
        String appName = isDefault ? "" : RestAppAdapter.getAppName(pair);
        if (!isDefault) {
            CFRestServletContainer servlet = (CFRestServletContainer)containers.get(RestAppAdapter.getAppKey(pair));
            if(servlet != null){
            	boolean isDefApp = pair.isDefaultApplication();
            	if(isDefApp){
            		String host = pair.getHost();
            		if(null != host && host.trim().length() != 0){
            			throw new MultipleDefaultApplicationException(host);
            		}else{
            			throw new MultipleDefaultApplicationException("default");
            		}
            	}else{
            		throw new DuplicateApplicationException(appName);
            	}
            }
        }
        try {
            final CFRestServletContainer servlet = CFRestServletContainer.getServletContainer(appName, RestAppAdapter.getRestDirectory(pair), getServletConfig(), RestAppAdapter.getSkipCFCOnError(pair), pair);
            // With a security manager installed, init runs inside doPrivileged, so permission
            // checks stop at this class's protection domain.
            if (System.getSecurityManager() == null) {
                servlet.init();
            } else {
                try {
                    AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                public Object run() throws Exception {
                                    servlet.init();
                                    return null;
                                }
                            });
                } catch (PrivilegedActionException e) {
                    // The rethrown exception lands in the outer catch below and is logged rather
                    // than passed to the caller.
                    throw e;
                }
            }
            // The default container is neither put in containers nor logged as started.
            if (isDefault) {
                defaultContainer = servlet;
            } else {
                containers.put(RestAppAdapter.getAppKey(pair), servlet);
                containersPairs.put(RestAppAdapter.getAppKey(pair), pair);
                CFLogs.RESTSERVICE_LOG.info(RB.getString(this, "CFServlet.RestAppStarted", new Object[]{pair.getAppName()}));
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers detect them by finding no container
            // registered afterwards.
            CFLogs.RESTSERVICE_LOG.error(RB.getString(this, "CFServlet.ErrorOnInitializing", new Object[]{pair.getAppName(), e.getMessage()}), e);
        }
    }

    /**
     * Refreshes the pair under its own key with no conflict check, replacing any running
     * container.
     */
    public void refreshRestApplication(AppNameRootPair newPair) throws Exception {
        refreshRestApplication(newPair, null, false);
    }

    /**
     * Only points defaultContainer at a container already running under the pair's key; with none,
     * nothing changes.
     */
    public void refreshDefaultRestApplication(AppNameRootPair newPair) throws ServletException {
        CFRestServletContainer servlet = (CFRestServletContainer)containers.get(RestAppAdapter.getAppKey(newPair));
        if (servlet != null)
            defaultContainer = servlet;
    }

    /**
     * Replaces the container for oldPair with a freshly built one for newPair. Conflict checks run
     * first, then the old entries and JSON docs are removed, and the new container is initialized
     * and registered. A null oldPair means the application keeps its key.
     */
    public void refreshRestApplication(AppNameRootPair newPair, AppNameRootPair oldPair, boolean register) throws Exception {
        if (newPair == null)
            return;
        if (oldPair == null)
            oldPair = newPair;
        String oldAppKey = RestAppAdapter.getAppKey(oldPair);
        CFRestServletContainer oldServlet = (CFRestServletContainer)containers.get(oldAppKey);
        // register is true when the caller is adding an application, so any existing container
        // under the old key is a conflict; otherwise it is simply replaced.
        if (oldServlet != null && register) {
        	boolean isDefApp = oldPair.isDefaultApplication();
			if(isDefApp){
				String host = oldPair.getHost();
				if(null != host && host.trim().length() != 0){
					throw new MultipleDefaultApplicationException(host);
				}else{
					throw new MultipleDefaultApplicationException("default");
				}
			}else{
				throw new DuplicateApplicationException(RestAppAdapter.getAppName(oldPair));
			}
        }
        String newAppKey = RestAppAdapter.getAppKey(newPair);
        String newAppName = RestAppAdapter.getAppName(newPair);
        // When the key changes, the new key must be free; the case-insensitive compare matches how
        // the maps treat keys.
        if (!oldAppKey.equalsIgnoreCase(newAppKey)) {
            oldServlet = (CFRestServletContainer)containers.get(newAppKey);
            if(oldServlet != null){
            	boolean isDefApp = newPair.isDefaultApplication();
        		if(isDefApp){
        			String host = newPair.getHost();
        			if(null != host && host.trim().length() != 0){
        				throw new MultipleDefaultApplicationException(host);
        			}else{
        				throw new MultipleDefaultApplicationException("default");
        			}
        		}else{
        			throw new DuplicateApplicationException(newAppName);
        		}
            }
        }
        // From here the old registration is gone; if building the new container fails, neither key
        // is registered.
        containers.remove(oldAppKey);
        containersPairs.remove(oldAppKey);
        removeRestServiceJSON(oldPair);
        try{
            CFRestServletContainer servlet = CFRestServletContainer.getServletContainer(newAppName, RestAppAdapter.getRestDirectory(newPair), getServletConfig(), RestAppAdapter.getSkipCFCOnError(newPair), newPair);
            try{
                // Records the key being refreshed on the current request's context before the
                // container's init runs.
                FusionContext.getCurrent().setRestRefreshApplication(newAppKey);
                BaseSkeletonClassLoader.resetLoadedClasses(newPair.getAppName());
                if (System.getSecurityManager() == null) {
                    servlet.init();
                } else {
                    try {
                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                public Object run() throws Exception {
                                    servlet.init();
                                    return null;
                                }
                            });
                    } catch (PrivilegedActionException e) {
                        throw e;
                    }
                }
                // Both maps are updated only after init succeeds.
                containers.put(newAppKey, servlet);
                containersPairs.put(newAppKey, newPair);
            } catch (Exception e) {
                // A container whose init failed is destroyed before the exception goes to the
                // outer handler.
                servlet.destroy();
                throw e;
            }
        }catch(Exception e){
        	// For validation errors, fatal messages become the exception text and non-fatal ones
        	// are logged as warnings.
        	if(e instanceof Errors.ErrorMessagesException){
        		StringBuffer sb = new StringBuffer();
        		List<Errors.ErrorMessage> list = ((Errors.ErrorMessagesException)e).getMessages();
        		for(int i=0;i < list.size();i++){
        	        Errors.ErrorMessage msg = list.get(i);
        	        try {
        	        	// Message fields are read by reflection; if reading one fails, that
        	        	// message is skipped silently.
        	        	Field pkgStringField = msg.getClass().getDeclaredField("message");
        	        	pkgStringField.setAccessible(true);
        	        	String fieldValue = (String) pkgStringField.get(msg);
        	        	Field pkgIsFatalField = msg.getClass().getDeclaredField("isFatal");
        	        	pkgIsFatalField.setAccessible(true);
        	        	boolean isFatal = Boolean.valueOf((String) pkgIsFatalField.get(msg));
        	        	if(fieldValue != null && isFatal){
        	        		// Fatal messages are joined with no separator.
        	        		sb.append(fieldValue);
        	        	}
        	        	if(!isFatal && fieldValue != null){
        	        		CFLogs.RESTSERVICE_LOG.warn(fieldValue);
        	        	}
        			} catch (Exception e1) {
        				//do nothing
        			}
        		}
        		// For any other failure, the next branch uses the exception's own localized
        		// message instead.
        		throw new RESTApplicationInitException(e, sb.toString(), newAppName);
        	}else{
        		throw new RESTApplicationInitException(e, newAppName);
        	}
        }
    }

    /**
     * Does nothing when the application has no running container, so a never-initialized pair
     * keeps its containersPairs entry.
     */
    public void deleteRestApplication(AppNameRootPair pair) {
        if (pair == null)
            return;
        CFRestServletContainer servlet = (CFRestServletContainer)containers.get(RestAppAdapter.getAppKey(pair));
        if (servlet != null) {
            containers.remove(RestAppAdapter.getAppKey(pair));
            containersPairs.remove(RestAppAdapter.getAppKey(pair));
            removeRestServiceJSON(pair);
            // Destroyed only after it has been removed from both maps and its docs are gone.
            servlet.destroy();
        }
    }

    /**
     * Passing false only drops the reference; that matters when defaultContainer is the same
     * object kept in containers, as refreshDefaultRestApplication arranges.
     */
    public void deleteDefaultRestApplication(boolean destroy) {
        if (defaultContainer == null)
            return;
        if (destroy) {
            defaultContainer.destroy();
        }
        defaultContainer = null;
    }

    public static CFRestServlet getCFRestServlet(){
        return cfRestServlet;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The chain is built per request because its outer wrapper depends on the HTTP method.
        FusionFilter filter = getFilterChain(request);
        invoke(filter, getFusionContext(request, response));
    }

    /**
     * Makes context current for the call. The finally block restores the previous context and
     * signals request end on every exit. IOException and ServletException pass through unchanged;
     * any other Throwable is wrapped in a ServletException.
     */
    private void invoke(FusionFilter filter, FusionContext context)
            throws IOException, ServletException {

		/*
         * make the given context current for the request and restore the
		 * previous one afterwards.
		 */
        final FusionContext oldCtx = FusionContext.setCurrent(context);

        try {
            filter.invoke(context);
        } catch (IOException ex) {
            throw ex;
        } catch (ServletException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ServletException(ex);
        } finally {
            FusionContext.setCurrent(oldCtx);
            RequestLifecycleListener.onRequestEnd(2, null);
        }
    }

    /**
     * Routes one request by host and application name. The reserved discovery name is handled
     * first. Then come running containers, then lazily built ones, then the configured default
     * application. Each lookup tries host plus name, then name alone, then host alone.
     */
    public void invoke(String host, String applicationName, HttpServletRequest request, HttpServletResponse response)
            throws MissingResourceException, ServletException, IOException {


        if (applicationName.equalsIgnoreCase("_cf__default_apim_")) {
            String username = request.getParameter("username");
            String password = request.getParameter("password");
            SecurityService securityService = ServiceFactory.getSecurityService();
            // On a successful admin credential check, the reply is the discovery JSON, which is
            // empty when discovery is off. On failure it is an application-not-found error with an
            // empty name.
            if (securityService.checkAdminUserIdPassword(username, password, true)) {
                response.getWriter().write(getRestServicesJSON());
                return;
            } else {
                throw new ServletException(RB.getString(this, "CFRestServlet.ApplicationNotFound", new Object[]{""}));
            }

        }


        // Running containers are tried first, so the synchronized lazy path is taken only on a
        // miss.
        boolean serviced = serviceUsingAlreadyInitializedContainers(host, applicationName, request, response);
        if (serviced) {
            return;
        }

        serviced = serviceUsingUninitializedContainers(host, applicationName, request, response);
        if (serviced) {
            return;
        }

        // The default application is used only when one is configured with a non-blank name and
        // the path is longer than "/"; a path of "/" falls to the not-found error.
        if (service.getDefaultApp() != null && service.getDefaultApp().trim().length() > 0 && request.getPathInfo() != null && request.getPathInfo().length() > 1) {
            if (defaultContainer == null) {
                Map pairs = service.getRestServices();
                AppNameRootPair defPair = (AppNameRootPair)pairs.get(service.getDefaultApp());
                if (null != defPair) {
                	// An already running container under the default pair's key is reused;
                	// otherwise a new one is built and stored as the default.
                	if(containers.get(RestAppAdapter.getAppKey(defPair)) != null){
                                refreshDefaultRestApplication(defPair);
                 	}else{
                                initRestApplication(defPair,true);
                                }
                        // initRestApplication swallows init failures, so a still-null
                        // defaultContainer is how failure shows up here.
                        if (defaultContainer == null)
                            throw new ServletException(RB.getString(this, "CFRestServlet.ApplicationNotFound", new Object[]{applicationName.equalsIgnoreCase("_cf__default_") ? "" : applicationName}));
                        defaultContainer.service(request, response, true);
                }
            } else {
                defaultContainer.service(request, response, true);
            }
        } else {
            // The internal default name is shown as an empty name in the error.
            if (applicationName.equalsIgnoreCase("_cf__default_"))
                applicationName = "";
			throw new ServletException(RB.getString(this, "CFRestServlet.ApplicationNotFound", new Object[]{applicationName}));
        }
    }

    /**
     * Returns a JSON list of application names from the context's cfrestservices map, leaving out
     * the "_hostinurl" companion entries. It returns an empty string when discovery is off or the
     * attribute is absent.
     */
    public String getRestServicesJSON() {

        if (ServiceFactory.getRuntimeService().isAllowRestDiscovery()) {
            Map<String, Map> restServicesMap = (Map<String, Map>) getServletContext().getAttribute("cfrestservices");
            if (restServicesMap != null) {
                List<String> restServices = new ArrayList<String>();
                for (String appName : restServicesMap.keySet()) {
                    if (!appName.endsWith("_hostinurl")) {
                        restServices.add(appName);
                    }
                }
                return JSONUtils.serializeJSON(restServices, "row");
            }
        }
        return "";
    }

    /**
     * Returns the app's "api-docs" entry as a string, or "" when the app or entry is missing.
     */
    public String getSwaggerJSON(String name) {
        Map<String, Map> restServicesMap = (Map<String, Map>) getServletContext().getAttribute("cfrestservices");
        if (restServicesMap.containsKey(name)) {
            Object apiDocs = restServicesMap.get(name).get("api-docs");
            if (apiDocs != null)
                return apiDocs.toString();
            else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns one documentation entry with its "$" base path filled in. A param without a leading
     * slash gets one, so "users" looks up "/users". The base path comes from the app's
     * "_hostinurl" companion when present, otherwise it is "/" plus the name. The name
     * "DefaultApplication" yields "/", and an app named shop with no companion gets
     * "basePath":"/shop".
     */
    public String getSwaggerJSON(String name, String param) {
        Map<String, Map> restServicesMap = (Map<String, Map>) getServletContext().getAttribute("cfrestservices");
        Map<String, Object> swaggerMap = restServicesMap.get(name);
        if ((param != null) && (!param.startsWith("/")))
            param = "/" + param;
        if (swaggerMap != null && swaggerMap.containsKey(param)) {
            Map<String, Object> swaggerMapWithHost = restServicesMap.get(name + "_hostinurl");
            if (name.equalsIgnoreCase("DefaultApplication"))
                name = "";
            // replace the "$" base path placeholder with the actual base path
            if (swaggerMapWithHost != null)
                return swaggerMap.get(param).toString().replace("\"basePath\":\"$\"", "\"basePath\":\"" + swaggerMapWithHost.get("basePath") + "\"");
            else
                return swaggerMap.get(param).toString().replace("\"basePath\":\"$\"", "\"basePath\":\"/" + name + "\"");
        } else {
            return "";
        }
    }

    /**
     * The default application's docs live under "DefaultApplication"; any other app's docs live
     * under its app key. Each also has a "_hostinurl" companion, and both are removed.
     */
    private void removeRestServiceJSON(AppNameRootPair pair) {
        Map<String, Map> restServicesMap = (Map<String, Map>) getServletContext().getAttribute("cfrestservices");
        RestAppAdapter.getAppKey(pair);
        if (restServicesMap != null) {
            if (pair.isDefaultApplication()){
                restServicesMap.remove("DefaultApplication");
                restServicesMap.remove("DefaultApplication_hostinurl");
            } else {
                restServicesMap.remove(RestAppAdapter.getAppKey(pair));
                restServicesMap.remove(RestAppAdapter.getAppKey(pair) + "_hostinurl");
            }
        }
    }

    /**
     * Uses the same three lookups as the running-container path, but against known pairs, building
     * a container on first use. For host "h" and app "a", the keys tried are "ha", "a", then "h".
     * A lookup whose build fails moves on to the next key.
     */
    private boolean serviceUsingUninitializedContainers(String host, String applicationName, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String finalAppName = applicationName;
        if (null != host && host.length() != 0)
            finalAppName = host + finalAppName;

        AppNameRootPair pair = (AppNameRootPair)containersPairs.get(finalAppName);
        if (pair != null) {
            CFRestServletContainer cfRestServletContainer = initUninitializedContainer(pair);
            if (null != cfRestServletContainer) {
                cfRestServletContainer.service(request, response);
                return true;
            }

        }
        finalAppName = applicationName;
        pair = (AppNameRootPair)containersPairs.get(finalAppName);
        if (pair != null) {
            CFRestServletContainer cfRestServletContainer = initUninitializedContainer(pair);
            if (null != cfRestServletContainer) {
                cfRestServletContainer.service(request, response);
                return true;
            }

        }
        if (null != host && host.length() != 0) {
            finalAppName = host;
            pair = (AppNameRootPair)containersPairs.get(finalAppName);
            if (pair != null) {
                CFRestServletContainer cfRestServletContainer = initUninitializedContainer(pair);
                if (null != cfRestServletContainer) {
                    // Like the running-container path, a match on the host alone passes true to
                    // service.
                    cfRestServletContainer.service(request, response,true);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * synchronized, and it re-checks containers, so concurrent first requests for a pair build
     * only one container. It returns null when init failed, since that failure is only logged.
     */
    private synchronized CFRestServletContainer initUninitializedContainer(AppNameRootPair pair) throws ServletException {
        CFRestServletContainer servlet = (CFRestServletContainer) containers.get(RestAppAdapter.getAppKey(pair));
        if (servlet == null) {
            initRestApplication(pair, false);
            servlet = (CFRestServletContainer) containers.get(RestAppAdapter.getAppKey(pair));
        }
        return servlet;
    }

    /**
     * Lookup order for host "h" and app "a": key "ha", then "a", then "h" alone; the first running
     * container found serves the request.
     */
    private boolean serviceUsingAlreadyInitializedContainers(String host, String applicationName, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String finalAppName = applicationName;
        if (null != host && host.length() != 0)
            finalAppName = host + finalAppName;

        CFRestServletContainer cfRestServletContainer = (CFRestServletContainer) containers.get(finalAppName);
        if (null != cfRestServletContainer) {
            cfRestServletContainer.service(request, response);
            return true;
        }

        finalAppName = applicationName;
        cfRestServletContainer = (CFRestServletContainer) containers.get(finalAppName);
        if (null != cfRestServletContainer) {
            cfRestServletContainer.service(request, response);
            return true;
        }

        if (null != host && host.length() != 0) {
            finalAppName = host;
            cfRestServletContainer = (CFRestServletContainer) containers.get(finalAppName);
            if (null != cfRestServletContainer) {
            	// matched on the host alone, so the application name is not part of the path
            	cfRestServletContainer.service(request, response,true);
                return true;
            }
        }
        return false;
    }

    private FusionContext getFusionContext(HttpServletRequest request, HttpServletResponse response) {

        // Each request gets a new context, marked as remoting, that holds this servlet and the
        // request objects.
        FusionContext context = new FusionContext();
        context.setServletObjects(this, request, response);
        context.setIsRemoting(true);

        return context;
    }

    /**
     * Each constructor wraps the previous filter, so the last one added is the one invoke calls
     * first, and RestFilter is innermost. LicenseFilter is added only in single-IP licensing mode.
     */
    private FusionFilter getFilterChain(HttpServletRequest request) {

        FusionFilter filter = new RestFilter(this);

        if (LicenseManager.isSingleIP()) {
            filter = new LicenseFilter(filter);
        }

        filter = new ExceptionFilter(filter);
        filter = new ClientScopePersistenceFilter(filter);

        boolean needsFormScope=true;

        filter = new GlobalsFilter(filter, needsFormScope);
        filter = new DatasourceFilter(filter);
        
        // The request wrapper filter is added only for methods in MULTI_READ_HTTP_METHODS, and it
        // becomes the outermost filter.
        if ( MULTI_READ_HTTP_METHODS.contains(request.getMethod()) ) {
        	filter = new RestWrapRequestFilter(filter);
        }

        return filter;
    }

    /**
     * Ordered with CASE_INSENSITIVE_ORDER, so contains matches "post" as well as "POST".
     */
    private static final Set<String> MULTI_READ_HTTP_METHODS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
    {{
            add("PUT");
            add("POST");
    }};
    
    /**
     * Carries the application name and a message: the cause's localized message in the
     * two-argument form, or the joined fatal validation messages in the three-argument form.
     */
    public static class RESTApplicationInitException extends ApplicationException {

        public String name;
        public String message;

        public RESTApplicationInitException(Exception ex, String name) {
            super(ex);
            message = ex.getLocalizedMessage();
            this.name = name;
        }
        public RESTApplicationInitException(Exception ex, String msg,String name) {
            super(ex);
            message = msg;
            this.name = name;
        }
    }

    /**
     * Holds the application name that is already registered.
     */
    public static class DuplicateApplicationException extends ApplicationException {

        public String name;

        public DuplicateApplicationException(String name) {
            this.name = name;
        }
    }
    
    /**
     * host holds the pair's host, or "default" when the host is blank.
     */
    public static class MultipleDefaultApplicationException extends ApplicationException {

        public String host;

        public MultipleDefaultApplicationException(String host) {
            this.host = host;
        }
    }

    public static class RecursiveApplicationInitializationException extends ApplicationException {

        public String appPath;

        public RecursiveApplicationInitializationException(String appPath) {
            this.appPath = appPath;
        }
    }


}
