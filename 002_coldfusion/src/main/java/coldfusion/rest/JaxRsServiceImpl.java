/*
 * Keeps the registry of REST applications in two tables keyed by the application path. mappings is
 * persisted to the file together with defaultApp and stores mapping, host and default flag per
 * path. restServices holds the AppNameRootPair built for each path. load reads the file and
 * rebuilds restServices. updateApplication and unregisterApplication resolve the path, update
 * CFRestServlet first, then change both tables, and finally call store to write the file back;
 * refreshApplication only reruns the servlet side. These entry points are synchronized on the
 * instance. defaultApp records only the default application without a host; host-bound defaults
 * are known only by their pair's flag.
 */
package coldfusion.rest;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Stores mapping between application names and application paths.
 * 
 */
public class JaxRsServiceImpl extends ServiceBase implements JaxRsService {
	private File	file;					// where mappings are stored
	private ServletContext context=null;
	public JaxRsServiceImpl(File file, ServletContext context) {
			this.file = file;
			this.context = context;
			setEnableWatch(true);
			setWatchFile(file);
	 }
	/**
	 * Maps path to AppNameRootPair. It is filled from mappings by load and kept in step with
	 * mappings by updateApplication and unregisterApplication.
	 */
	private FastHashtable restServices = new FastHashtable();
	/**
	 * Null until load runs, so the methods that change registrations need load to have run first.
	 */
	private ConfigMap mappings = null;
	/**
	 * @see coldfusion.server.JaxRsService#getDefaultApp()
	 */
	public String getDefaultApp() {
		return defaultApp;
	}
	/**
	 * @see coldfusion.server.JaxRsService#getRestServices()
	 */
	public FastHashtable getRestServices() {
		return restServices;
	}
	/**
	 * @see coldfusion.server.JaxRsService#getMappings()
	 */
	public ConfigMap getMappings() {
		return mappings;
	}
	/**
	 * Path of the hostless default application, or "" when there is none.
	 */
	private String defaultApp;
	
	/**
	 * @see coldfusion.server.JaxRsService#unregisterApplication(java.lang.String)
	 */
        public synchronized  void unregisterApplication(String apppath) {
		try {
			// Passing false lets a path whose directory no longer exists still be unregistered
			// under its raw text.
			apppath = getFullPath(apppath, false);
		} catch (IOException e) {
			throw new ServiceRuntimeException(e);
		}
		// An unknown path raises DeleteRestAppException rather than being ignored.
		AppNameRootPair remove = (AppNameRootPair) restServices.get(apppath);
		if (remove != null) {
			CFRestServlet.getCFRestServlet().deleteRestApplication(remove);
			mappings.remove(apppath);
			restServices.remove(apppath);
			// Case is ignored when matching the default path.
			if(apppath.equalsIgnoreCase(defaultApp)){
				CFRestServlet.getCFRestServlet().deleteDefaultRestApplication(false);
				defaultApp = "";
			}
			try {
				store();
			} catch (ServiceException ex) {
				throw new ServiceRuntimeException(ex);
			}
		} else
			throw new DeleteRestAppException(apppath);
	}
	
	/**
     * @see coldfusion.server.JaxRsService#refreshApplication(java.lang.String)
     */
    public synchronized  void refreshApplication(String apppath) throws Exception  {
    	 try {
     		apppath = getFullPath(apppath);
     	} catch (IOException e) {
     		throw new ServiceRuntimeException(e);
     	}
        AppNameRootPair pair = (AppNameRootPair) restServices.get(apppath);
        if (pair != null) {
             // Drops the initialized state and REST directory list before the servlet refresh; an
             // unknown path is ignored without error.
             pair.setUnInitialized();
             RestAppAdapter.getAppKey(pair);
             try {
                 CFRestServlet.getCFRestServlet().refreshRestApplication(pair);
                 if(apppath.equalsIgnoreCase(defaultApp)){
                    CFRestServlet.getCFRestServlet().refreshDefaultRestApplication(pair);
                 }
             } catch (ServletException e) {
                 throw new ServiceRuntimeException(e);
             }
        }
    }
    
    /**
     * The register variants pass the same path as old and new path, with register set to true.
     */
    public void registerApplication (String apppath, String mapping) throws Exception {
    	updateApplication(apppath, apppath, mapping, true);
    }

    public void registerApplication(String apppath, String mapping, boolean isDefault) throws Exception {
    	updateApplication(apppath, apppath, mapping, true, isDefault);
    }
    
    public void registerApplication(String apppath, String mapping, String host, boolean isDefault) throws Exception {
    	updateApplication(apppath, apppath, mapping, true, isDefault, false, host);
    }

	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, false);
    }
	
	/**
	 * @see coldfusion.server.JaxRsService#updateApplication(java.lang.String, java.lang.String, java.lang.String, boolean, boolean)
	 */
	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register, boolean defApp) throws Exception  {
		updateApplication(oldAppPath, appPath, mapping, register, defApp, false);
	}

	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register, boolean defApp, boolean maintainDefault) throws Exception {
		 updateApplication(oldAppPath, appPath , mapping,  register,  defApp,  maintainDefault, null) ;
	}

	private synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register) throws Exception  {
		updateApplication(oldAppPath, appPath, mapping, register, false);
	}

	public void load() throws ServiceException {
		try {
			Vector v = (Vector) deserialize(file);
			// Element order matches store: defaultApp first, then the mappings.
			defaultApp = (String) v.elementAt(0);
			mappings = (ConfigMap) v.elementAt(1);
			mappings.init(this, "mappings");
			_initializeRestService();
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	/**
	 * Canonicalizes each stored path and rekeys entries whose canonical form differs, writing the
	 * file once at the end if any moved. Pairs are only built here; nothing is sent to the
	 * servlet.
	 */
	private synchronized void _initializeRestService() throws Exception {
		boolean mappingsChanged = false;
		for (Object path : mappings.keySet()) {
			String appPath = (String) path;
			Vector appSettings = (Vector) mappings.get(path);
			String mapping = (String) appSettings.get(0);
			String hostName = (String) appSettings.get(1);
			Object isDefault = appSettings.get(2);
			
			try {
				// A path that cannot be resolved is logged and kept as stored, so the application
				// still gets an entry.
				appPath = getFullPath(appPath);
			} catch(Exception e) {
				CFLogs.RESTSERVICE_LOG.error(RB.getString(this,
						"JaxRsServiceImpl.ErrorOnInitializing",
						new Object[] { mapping,  e.getMessage()}), e);
			}
			if (!appPath.equals(path)) {
				mappings.remove(path);
				mappings.put(appPath, appSettings);
				mappingsChanged = true;
			}
			AppNameRootPair pair = new  AppNameRootPair(mapping, appPath);
			
			if(null != hostName && hostName.length() > 0)
				pair.setHost(hostName);
			
			// Element 2 holds the default flag that updateApplication writes.
			pair.setDefaultApplication(Cast._boolean(isDefault));
			restServices.put(appPath, pair);
		}
		if (mappingsChanged)
			store();
	}

	private String getFullPath(String appPath) throws IOException {
		return getFullPath(appPath, true);
	}

	/**
	 * Tries the path as a file system path first, then through the runtime's real-path lookup for
	 * this servlet context, for example a web-root-relative "/api". An existing path comes back
	 * canonical. Otherwise FileDoesNotExistException is thrown, or, with throwException false, the
	 * input is returned unchanged.
	 */
	private String getFullPath(String appPath, boolean throwException) throws IOException {
		File appFile = new File(appPath);
		if(appFile.exists()){
			appPath = appFile.getCanonicalPath();
		}else{
			appFile = Utils.getCanonicalFile(ServiceFactory.getRuntimeService().getRealPath(context, appPath));
			if (appFile.exists()) {
				appPath = appFile.getCanonicalPath();
			} else if (throwException) {
				throw new FileDoesNotExistException(appPath);
			}
		}
		return appPath;
	}

	public void store() throws ServiceException {
		Vector v = new Vector();
		v.addElement(defaultApp);
		v.addElement(mappings);
		serialize(v, file);
	}
	 
	@SuppressWarnings("unchecked")
	public Map getResourceBundle() {
		// Built once, then reused; it records how the mappings setting is typed and formatted.
		if (rb == null) {
			rb = new HashMap();
			rb.put("mappings.keys", "");
			rb.put("mappings.types", "java.util.Vector");
			rb.put("mappings.formats", "coldfusion.server.MapFormatter");
		}
		return rb;
	}

	public static class DeleteRestAppException extends ApplicationException {
		public String	path;
		public DeleteRestAppException(String path) {
			this.path = path;
		}
	}

	public static class NestedRestAppException extends ApplicationException {
		public String	path;
		public NestedRestAppException(String path) {
			this.path = path;
		}
	}
	
	public static class FileDoesNotExistException extends coldfusion.runtime.ApplicationException {
		public String	path;
		public FileDoesNotExistException(String path) {
			this.path = path;
		}
	}

	/**
	 * @see coldfusion.server.JaxRsService#updateApplication(java.lang.String, java.lang.String, java.lang.String, boolean, boolean, boolean, java.lang.String)
	 */
	public synchronized void updateApplication(String oldAppPath, String appPath,
			String mapping, boolean register, boolean defApp,
			boolean maintainDefault, String hostName) throws Exception {
		// Null host and mapping become "", so the comparisons and stored settings below never see
		// null. A non-blank host first asks FeatureRouter to allow multi-host support.
		hostName = (hostName != null) ? hostName : "";
		if(hostName.trim().length()>0){
                    FeatureRouter.getInstance().allowFeature(EFRConstants.multi_host_support.intValue(), null);
		}
		mapping = (mapping != null) ? mapping : "";

		try {
                    // Both paths must exist, otherwise FileDoesNotExistException is raised.
                    appPath = getFullPath(appPath);
                    oldAppPath = getFullPath(oldAppPath);
		} catch (IOException e) {
 			throw new ServiceRuntimeException(e);
 		}
		for(Object regDir:restServices.keySet()){
			String strRegDir = (String)regDir;
			// Paths where one is a folder inside the other are nested and rejected, e.g. registered
			// "/w/api" against new "/w/api/v2" (not "/w/api2"). Moving an app into or out of its
			// own old path is allowed.
			if (appPath.length() != strRegDir.length() && (
					appPath.startsWith(strRegDir + File.separator) || strRegDir.startsWith(appPath + File.separator))
					&& (appPath.length() == oldAppPath.length() || !(appPath.startsWith(oldAppPath) || oldAppPath.startsWith(appPath)))) {
				throw new NestedRestAppException((String)regDir);
			}
			// A second default for the same host, compared ignoring case, is refused unless the
			// clashing entry is the one being replaced. The blank host is reported as "default".
			if(defApp && !strRegDir.equals(oldAppPath)){
                                AppNameRootPair appNameRootPair = (AppNameRootPair)restServices.get(regDir);
                                if(appNameRootPair.isDefaultApplication() && appNameRootPair.getHost().equalsIgnoreCase(hostName)){
                                        if(null != hostName && hostName.trim().length() != 0){
                                            throw new CFRestServlet.MultipleDefaultApplicationException(hostName);
                                        } else {
                                                throw new CFRestServlet.MultipleDefaultApplicationException("default");
                                        }
				}
			}
		}

		// The mapping becomes the pair's constructor name, which getAppName and getAppKey prefer.
		AppNameRootPair newPair = new AppNameRootPair(mapping, appPath);
		newPair.setHost(hostName);
		newPair.setDefaultApplication(defApp);
		
		AppNameRootPair oldPair = (AppNameRootPair) restServices.get(oldAppPath);
		// With maintainDefault, an old path that has no entry is treated as a new registration.
		if(maintainDefault &&  oldPair==null){
			register = true;
		}

		// With no earlier entry, the new pair stands in as the old one, so the servlet always gets
		// a pair.
		oldPair = (oldPair == null) ? newPair : oldPair;
		// The servlet is updated before the tables, so if it throws, the tables and the file keep
		// the previous registration.
		CFRestServlet.getCFRestServlet().refreshRestApplication(newPair, oldPair, register);
		mappings.remove(oldAppPath);
		restServices.remove(oldAppPath);
		
		// The element order mapping, host, default flag is what _initializeRestService reads back.
		Vector restAppSettings = new Vector();
		restAppSettings.add(mapping);
		restAppSettings.add(hostName);
		restAppSettings.add(defApp);
		mappings.put(appPath, restAppSettings);
		restServices.put(appPath, newPair);
		// && binds tighter than ||. A hostless default, or the replacement of the current default
		// when maintainDefault is set, becomes the servlet default: moving the default from /w/a
		// to /w/b with maintainDefault keeps /w/b as the default. Otherwise, if the old path was
		// the default, the default is dropped. A new default on host "h1" does not touch
		// defaultApp.
		if (defApp && (null == hostName || hostName.trim().length() == 0) || maintainDefault && oldAppPath.equalsIgnoreCase(defaultApp)) {
			CFRestServlet.getCFRestServlet().refreshDefaultRestApplication(newPair);
			defaultApp = appPath;
		} else if(oldAppPath.equalsIgnoreCase(defaultApp)) {
			CFRestServlet.getCFRestServlet().deleteDefaultRestApplication(true);
			defaultApp = "";
		}
		store();
	}
	
	/**
	 * Returns the paths of all default applications mapped to their host names.
	 */
	public Map<String, String> getAllDefaultApps(){
		// Hostless defaults appear with host "".
		Map<String, String> result = new HashMap<String, String>();
		Iterator iterator = restServices.keySet().iterator();
		while(iterator.hasNext()){
			String restServicePath = (String)iterator.next();
			AppNameRootPair pair = (AppNameRootPair)restServices.get(restServicePath);
			if(pair.isDefaultApplication()){
				result.put(restServicePath, pair.getHost());
			}
		}
		return result;
	}
}
