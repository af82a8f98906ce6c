/*
 * Builds a class loader for one application from its javasettings map. init resolves the load
 * paths, picks the parent loader and then takes one of two routes. The static route adds the paths
 * directly. The dynamic route copies jars into a per-application cache directory and watches the
 * source directories. When the watcher reports a relevant change, filesModified rebuilds the
 * loader while holding lockObject, with refreshing set so other threads can wait for it. init must
 * run before the other methods; release clears the state so init can run again.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.java.DynamicClassLoader;
import coldfusion.runtime.java.JavaDynamicClassLoader;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.ExtensionFilter;
import coldfusion.util.IOUtils;
import coldfusion.watch.Watcher;

import java.io.File;
import java.io.FileFilter;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as a Watcher listener only when reloadOnChange is on.
 */
public class AppClassLoaderHelper implements Watcher.Listener{
	
	//Config settings for javasettings.
    public static final String JAVASETTING = "javasettings";
	/**
	 * Keys read from the javasettings map given to init.
	 */
	public static final String LOADPATHS = "loadPaths";
	public static final String LOADCOLDFUSIONCLASSPATH = "loadColdFusionClassPath";
	public static final String RELOADONCHANGE = "reloadOnChange";
    public static final String APPCLASSES = "appClasses";
    private static final String WATCHINTERVAL = "watchInterval";
    private static final String WATCHEXTENSIONS = "watchExtensions";
    private static final int SIXTY_SECONDS = 60;
    
    /**
     * Static, so every application shares one cache root, taken from the runtime service when the
     * class loads.
     */
    private static File cacheDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory());
    private static String cacheDirAbsPath = cacheDir.getAbsolutePath();
    
    private Map<String, Object> javaSetting;
    private DynamicClassLoader applicationClassLoader;
    private Watcher watcher;
    private boolean reloadOnChange = false;
    private boolean loadColdFusionClassPath = true;
    /**
     * Passed to the Watcher. It keeps this default unless the settings supply a positive number.
     */
    private long watchInterval = SIXTY_SECONDS;
    private List<String> loadPaths;
    private String applicationCFCPath;
    private boolean appDirectoryCreated = false;
    /**
     * Comma-separated suffixes given to the Watcher. isInterested matches file names against them.
     */
    private String watchedExtensions = "class,jar";
    /**
     * Set once by createAppDirectory and reused across refreshes, because reset leaves it in
     * place.
     */
    private String appDirectory;

    //Map keeps track of jar in loadpaths to jar in temp app directory.
    private Map<File,File> jarMap;

    //Map keeps track of jar in temp directory to jar in application directory.
    private Map<File,File> destJarMap;
    /**
     * Volatile so threads can read it without taking lockObject. It is true only while
     * filesModified rebuilds the loader.
     */
    private volatile boolean refreshing = false;
    /**
     * filesModified calls notifyAll on this object after each rebuild, so callers can wait on it
     * while refreshing is true.
     */
    private Object lockObject = new Object();
    public boolean isRefreshing() {
        return refreshing;
    }

    public Object getLockObject() {
        return lockObject;
    }

    public DynamicClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }
    
    /**
     * A null map leaves the helper uninitialized. Paths are resolved before the loader is created,
     * and the watch settings are read before handleDynamicLoading, because that method builds the
     * Watcher from them.
     */
    public void init( Map<String, Object> aJavaSetting, String applicationPath ) {
        if( aJavaSetting != null ) {
            javaSetting = aJavaSetting;
            applicationCFCPath = applicationPath;
            if( javaSetting.get(LOADPATHS) == null || javaSetting.get(LOADPATHS).equals( "" )) {
                throw new LoadPathsRequiredException();
            }
            // The list from the settings map is used directly, so resolveLoadPaths rewrites that
            // same list's entries to absolute paths.
            loadPaths = (List) javaSetting.get(LOADPATHS);

            if( loadPaths == null || loadPaths.size() == 0 ) {
                throw new LoadPathsRequiredException(); 
            } 
            resolveLoadPaths();

            String strLoadColdFusionClassPath = (String)javaSetting.get(LOADCOLDFUSIONCLASSPATH);
            if( strLoadColdFusionClassPath != null && !strLoadColdFusionClassPath.equals("")) {
                loadColdFusionClassPath = Cast._boolean(strLoadColdFusionClassPath);
            }

            createClassLoader();
            
            //Gets the watchextensions value,defaulted to "class,jar" in variables,
            String strWatchedExtensions = (String) javaSetting.get(WATCHEXTENSIONS);
            if( strWatchedExtensions != null && !strWatchedExtensions.trim().equals("")) {
                watchedExtensions = strWatchedExtensions;  
            } 

            //Gets the watchinterval value,defaulted to 60 in variables,
            if( javaSetting.get(WATCHINTERVAL) != null && !((String) javaSetting.get(WATCHINTERVAL)).equals( "" )) {
                try {
                    // Zero, negative and non-numeric values all raise the same exception, which
                    // carries the raw value.
                    watchInterval = Cast._long(javaSetting.get(WATCHINTERVAL));
                    if( watchInterval <= 0 ) {
                        throw new InvalidNumericValueException(WATCHINTERVAL,javaSetting.get(WATCHINTERVAL));
                    }
                } catch (Cast.NumberConversionException e){
                    throw new InvalidNumericValueException(WATCHINTERVAL,javaSetting.get(WATCHINTERVAL));
                }
            }

            //This flag tells whether to enable dynamic reloading or not,defaults to no
            String strReloadOnChange = (String) javaSetting.get(RELOADONCHANGE);
            if( strReloadOnChange != null && !strReloadOnChange.equals( "" )) {
                reloadOnChange = Cast._boolean(strReloadOnChange);
            } 

            if( reloadOnChange ) {
                handleDynamicLoading();
            }else{
                handleStaticLoading();
            }


           
        }
    }

	/**
	 * Tries each entry in order: relative to the directory of the application CFC, then for
	 * entries starting with "/" relative to the web root, then as an existing absolute path.
	 * Example: "lib" with "/www/app/Application.cfc" becomes "/www/app/lib" if that exists.
	 * Backslashes become slashes first; the exception reports the entry as written.
	 */
	private void resolveLoadPaths(){
		for( int i = 0; i < loadPaths.size(); i++ ) {
			String userPath = loadPaths.get(i);
			String path = userPath.replace("\\", "/");
			//Check whether its relative to application variables file
			File appCFC = new File(applicationCFCPath);
			File f = new File(appCFC.getParentFile().getAbsolutePath(),path);
			if(f.exists()){
				loadPaths.set(i, (f.getAbsolutePath()));
				continue;
			}
			//Check whether its relative to web root
			if(path.startsWith("/")){
				// Needs a current FusionContext, so init must run on a request thread when such
				// paths are used.
				String realPath = FusionContext.getCurrent().getRealPath(path);
				File realFile = new File(realPath);
				if(realFile.exists()){
					loadPaths.set(i, (realFile.getAbsolutePath()));
					continue;
				}
			}
			//Check whether its a absolute path or expand path
			f = new File(path);
			if( f.exists() && f.isAbsolute()){
				loadPaths.set(i, (f.getAbsolutePath()));
			}else{
				throw new LoadPathNotFoundException(userPath);
			}	
		}
	}

    //Create a AppClassLoader
    private void createClassLoader(){
        // When ColdFusion classes are excluded, the parent skips the loader that loaded this class
        // and starts one level above it.
        ClassLoader parent = null;
        if( loadColdFusionClassPath ) {
            parent = this.getClass().getClassLoader();
        } else {
            parent = this.getClass().getClassLoader().getParent();
        }
        applicationClassLoader = new JavaDynamicClassLoader(parent, false, false, this);

    }

    //Copy the loadpaths to cache directory and add the jar and directories to class loader
    private void handleDynamicLoading(){
        // Rebuilt on each call, so after a refresh both maps describe only the current load paths.
        jarMap = new HashMap<File,File>();
        destJarMap = new HashMap<File,File>();
        // Created once. reset only stops it, so a refresh reuses the same watcher and its
        // directories.
        if( watcher == null ) {
            watcher = new Watcher(watchInterval);
            watcher.addListener(this);
            watcher.setExtensions(watchedExtensions);
            watcher.setRecursive(true);
            watcher.setWatchForRecentChange(false) ;
        }

        createAppDirectory();

        Iterator<String> i = loadPaths.iterator();
        while( i.hasNext()) {
            String fileName = i.next();
            File f = new File(fileName);
            final File tmpFile = new File(fileName);
            // If canonicalization fails, the plain path is kept.
            try {f = f.getCanonicalFile();} catch (IOException e) {}
            
            
            //If its a jar, copy to the app directory and create a mapping
            if( fileName.endsWith(".jar")) {
                //If current file entry is not there in the jar map then copy to the temp location for that application.
                if(jarMap.get(f) == null) {
                	final File sourceFile = f;
                	AccessController.doPrivileged(new PrivilegedAction() {
                		public Object run(){
                			File destFile = new File(appDirectory,tmpFile.getPath());
                			//In case of multiple applications,with same loadpaths,copy the load path jar to application directory only if file does not exists.
                			if (!destFile.exists()){
                				FileUtils.copy(fileName, appDirectory);
                			}else if(destFile.exists()&&sourceFile.lastModified()!=destFile.lastModified()){
                				IOUtils.delete(destFile);
                				FileUtils.copy(fileName, appDirectory);
                			}

                			return null;
                		}
                	});
                }
                // The class path gets the cached copy, named by the jar's file name, and never the
                // source jar.
                File destJarFile = new File(appDirectory + File.separator + f.getName());
                jarMap.put(f, destJarFile);
                try {
                    destJarFile = destJarFile.getCanonicalFile();
                } catch (IOException e) {}
                // Maps the cached copy back to its source, so checkPermission tests read access on
                // the source.
                destJarMap.put(destJarFile,f);
                applicationClassLoader.addToClasspath(destJarFile);
                if( !refreshing ) {
                    // Watches the parent directory. The check skips this during a refresh, because
                    // the reused watcher already has it.
                    watcher.addWatchedDirectory(f.getParentFile().getAbsolutePath());
                }
            }
            
            //If directory,get the jar files in that directory and copy to cache
            if( f.isDirectory() ) {
                if( !f.canRead() ) {
                    throw new FileUtils.CannotReadDirectoryException(f.getPath());
                }
                // The directory itself goes on the class path for loose class files. Only the jars
                // directly inside it, since listFiles does not recurse, are copied below.
                applicationClassLoader.addToClasspath(f);
                if( !refreshing ) {
                    watcher.addWatchedDirectory(f.getParentFile().getAbsolutePath());
                }

                //Iterate through the directory,to copy all the jar files in that directory to the temp location and add to the classpath
                FileFilter fileFilter = new ExtensionFilter("*.jar");
                File [] jarFiles = f.listFiles(fileFilter);
                for (int j = 0; j < jarFiles.length; j++){
                    if(jarMap.get(jarFiles[j]) == null) {
                        FileUtils.copy(jarFiles[j].getAbsolutePath(), appDirectory);
                    }
                    File destJarFile = new File(appDirectory + File.separator + jarFiles[j].getName());
                    try {
                        destJarFile = destJarFile.getCanonicalFile();
                    } catch (IOException e) {}
                    jarMap.put(jarFiles[j], destJarFile);
                    // Maps these copies to the directory, not to the jar, so permission checks for
                    // them test the directory.
                    destJarMap.put(destJarFile,f);
                    applicationClassLoader.addToClasspath(destJarFile);
                }
            }
        }
        // Runs after all paths are processed, so cached jars left from earlier load paths are
        // removed.
        deleteUnusedJars(destJarMap);
        try {
            // A failure to start is logged only; the loader stays usable without reloading.
            watcher.start();
        } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    //Deletes the unused jars in the application directory.
    private void deleteUnusedJars(final Map destMap) {
        FileFilter fileFilter = new ExtensionFilter("*.jar");
        File appDirectoryFile = new File(appDirectory);
        File [] jarFiles = appDirectoryFile.listFiles(fileFilter);
        for (int j = 0; j < jarFiles.length; j++) {
            try {
                if (!destMap.containsKey(jarFiles[j].getCanonicalFile())) {
                    IOUtils.delete(jarFiles[j]);
                }
            } catch (IOException e) {
            }
        }
    	AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
    			return null;
    		}
    	});
    }

    /**
     * The directory is cacheRoot/appClasses/ plus the hashCode of the application CFC path, so the
     * same path maps to the same directory each time. The flag stops later refreshes from
     * recomputing it.
     */
    private void createAppDirectory() {
        if( !appDirectoryCreated ) {
            appDirectory = cacheDirAbsPath + File.separator + APPCLASSES + File.separator + applicationCFCPath.hashCode() ;
            
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    File appDirectoryFile = new File(appDirectory) ;
                    if( !appDirectoryFile.exists() ) {
                        FileUtils.createDirectory(appDirectory);
                    }

                    return null;
                }
            });
            appDirectoryCreated = true;
        }
    }

    /**
     * Adds each resolved path in place, plus the top-level jars of directories. Nothing is copied
     * or watched.
     */
    private void handleStaticLoading(){

        Iterator<String> i = loadPaths.iterator();
        while( i.hasNext()) {
            String fileName = i.next();
            File f = new File(fileName);
            applicationClassLoader.addToClasspath(f);
            
            if( f.isDirectory() ) {
                if( !f.canRead() ) {
                    throw new FileUtils.CannotReadDirectoryException(f.getPath());
                }

                FileFilter fileFilter = new ExtensionFilter("*.jar");
                File [] jarFiles = f.listFiles(fileFilter);
                for (int j = 0; j < jarFiles.length; j++){
                    applicationClassLoader.addToClasspath(jarFiles[j]);
                }
            }
        }
    }

    /**
     * Checks only when a SecurityManager is installed. In dynamic mode the class path entry is
     * mapped back to its source jar or directory; an entry missing from destJarMap is not checked.
     * Falls back to the absolute path if the canonical path fails.
     */
    public void checkPermission(File destFile) {
        if( System.getSecurityManager() != null ) {
            File f = null;
            if( reloadOnChange ) {
                f = destJarMap.get(destFile);
            } else {
                f = destFile;
            }

            if( f != null ) {
                try {
                    AccessController.checkPermission( new FilePermission( f.getCanonicalPath(), "read" ));
                } catch (IOException e) {
                    AccessController.checkPermission( new FilePermission( f.getAbsolutePath(), "read" ));
                }
            }
        }
    }

    /**
     * Stops watching, frees the loader and returns the state to its field defaults so init can be
     * called again.
     */
    public void release() {
        if( watcher != null ) {
            try {
                watcher.stop();
            } catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }

        if( applicationClassLoader != null ) {
            applicationClassLoader.release();
        }
        applicationClassLoader = null;
        watcher = null;
        reloadOnChange = false;
        loadColdFusionClassPath = true;
        loadPaths = null;
        applicationCFCPath = null;
        appDirectoryCreated = false;
        appDirectory = null;
        jarMap = null;
        destJarMap = null;
        refreshing = false;
    }

    /**
     * Unlike release, this keeps the watcher object, load paths, application directory and flags,
     * which handleDynamicLoading needs to rebuild.
     */
    public void reset() {
        if( watcher != null ) {
            try {
                watcher.stop();
            } catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }

        if( applicationClassLoader != null ) {
            applicationClassLoader.release();
        }
        applicationClassLoader = null;
        jarMap = null;
    }
    

    
    @Override
    public void filesModified(List modifiedFiles) {
        
        boolean refreshRequired = false;
        final List<File> jarFilesToCopy = new ArrayList<File>();

        // A null path means release has run, so late watcher events are ignored.
        if( applicationCFCPath == null ) {
            return;
        }

        for( Iterator i = modifiedFiles.iterator(); i.hasNext(); ){
            File file = (File) i.next();
            // A jar triggers a rebuild only if it is a known source jar (a jarMap key). Any other
            // interesting file, such as a class file, always triggers one.
            if(file.getName().endsWith( ".jar")) {
                try {file = file.getCanonicalFile();} catch (IOException e) {}
                //If this jar is in the load paths,then reset the classloader
                if( jarMap.containsKey(file)) {
                    refreshRequired = true;
                    jarFilesToCopy.add(file);
                }
            }else{
                refreshRequired = true;
            }
        }
        
        if( refreshRequired ) {
            // The rebuild holds lockObject, so concurrent notifications rebuild one at a time.
            synchronized( lockObject ) {
                try {
                    reset();
                    refreshing = true;
                    //Need to copy the jar that is changed into the cache directory,so this can retriggered in the dynamic class loading.
                    for (final Iterator<File> j = jarFilesToCopy.iterator(); j.hasNext();){
                        final File jar = j.next();
                        AccessController.doPrivileged(new PrivilegedAction() {
                            public Object run() {
                                FileUtils.copy(jar.getAbsolutePath(), appDirectory);
                                return null;
                            }
                        });
                    }
                    // The new loader must exist before handleDynamicLoading adds class path
                    // entries to it.
                    createClassLoader();
                    handleDynamicLoading();
                } finally {
                    // Cleared and signalled even if the rebuild throws, so waiting threads are
                    // never left blocked.
                    refreshing = false;
                    lockObject.notifyAll();
                }
            }
    	}
    
    }

    @Override
    public boolean isInterested(File modifiedFile) {
        String [] extensions = watcher.getExtensions();
        for( int i=0; i< extensions.length; i++ ) {
            if( modifiedFile.getName().endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Thrown by init when loadPaths is missing, an empty string or an empty list.
     */
    public class LoadPathsRequiredException extends NeoException {
        LoadPathsRequiredException() { }    
    }
    
    /**
     * Carries the load path entry as the settings gave it, before resolution.
     */
    public class LoadPathNotFoundException extends NeoException {
        public String path;

        LoadPathNotFoundException(String path) {
            this.path = path;
        }
    }

    /**
     * Carries the settings key and its raw value.
     */
    class InvalidNumericValueException extends NeoException {
        public String property;
        public Object value;

        InvalidNumericValueException(String property, Object value) {
            this.property = property;
            this.value = value;
        }
    }

}
