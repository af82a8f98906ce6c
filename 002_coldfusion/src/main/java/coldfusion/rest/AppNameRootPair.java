/*
 * Holds what is known about one registered REST application: its name, root directory, host and
 * default flag, plus the state filled in when it is initialized (settings, REST directories, doc
 * info, CFC error handling). JaxRsServiceImpl keeps one per application path, and getAppKey joins
 * host and name into the key the application is looked up by. setUnInitialized and reset both drop
 * cached state so initialization runs again, but only reset also clears the set name, the skip
 * flag and the doc info.
 */
package coldfusion.rest;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.util.Map;

public class AppNameRootPair {
	
	/**
	 * Name passed to the constructor; when it is non-null it wins over appName in getAppName and
	 * getAppKey, and reset leaves it untouched.
	 */
	private String givenName = null;
    private String appName;
    private File appRoot;
    private Map appSettings ;
    private Map restDocInfo;
    private File[] restDirectory;
    private boolean initialized ;
    /**
     * Null is the unset state that reset restores, distinct from an explicit false.
     */
    private Boolean skipCFCOnError = null;
    /**
     * Empty means no host, so getAppKey adds no prefix.
     */
    private String host = "";
    private boolean isDefApp ;
    private boolean genrateRestDoc = true;
    private String applicationCFCLoc;
    
    public String getApplicationCFCLoc() {
        return applicationCFCLoc;
    }

    public void setApplicationCFCLoc(String applicationCFCLoc) {
        this.applicationCFCLoc = applicationCFCLoc;
    }

    public boolean isGenrateRestDoc() {
        return genrateRestDoc;
    }
    
    public void setGenrateRestDoc(boolean genrateRestDoc) {
        this.genrateRestDoc = genrateRestDoc;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public Boolean getSkipCFCOnError() {
    	return skipCFCOnError;
    }
    
    public void setSkipCFCOnError(Boolean skipCFCOnError) {
    	this.skipCFCOnError = skipCFCOnError;
    }

    /**
     * @param appName Application name
     * @param appRoot Application root as a file object
     */
    public AppNameRootPair (String appName, File appRoot) {
    	// Reassigns the parameter, not the field, so an empty name becomes a null givenName and
    	// the appName field stays unset until setAppName.
    	appName = ("".equals(appName))?null:appName;
    	givenName = appName;
        this.appRoot = appRoot;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public void setInitialized() {
        this.initialized = true;
    }
    
    /**
     * Also drops the REST directory list, but leaves name, settings and doc info as they are.
     */
    public void setUnInitialized() {
        this.initialized = false;
        this.restDirectory = null;
    }
    
    /**
     * @param appName Application name
     * @param appRoot Application root as a String
     */
    public AppNameRootPair (String appName, String appRoot) {
    	this (appName, new File(appRoot));
    }

    public File[] getRestDirectory () {
        return this.restDirectory;
    }
    
    public void setAppName(String appName){
        this.appName = appName;
    }
    
    public void setAppRoot(File appRoot) {
        this.appRoot = appRoot;
    }
    
    public void setAppSettings(Map appSettings){
        this.appSettings = appSettings;
    }
    
    public void setRestDirectory(File[] restDirectory){
        this.restDirectory = restDirectory;
    }
    
    public String getAppName () {
    	if(givenName != null){
    		return givenName;
    	}else{
    		return appName;
    	}
    }

    public Map getAppSettings(){
        return appSettings;
    }
    
    public File getAppRoot () {
        return appRoot;
    }
    
    public Map getRestDocInfo () {
    	return restDocInfo;
    }
    
    public void setRestDocInfo (Map restDocInfo) {
    	this.restDocInfo = restDocInfo;
    }
    
    /**
     * Clears the cached state so that the application is initialized again the next time it is processed.
     */
    public void reset() {
    	restDirectory = null;
    	appName = null;
    	initialized = false;
    	skipCFCOnError = null;
    	restDocInfo = null;
        genrateRestDoc = true;
    }

    public static class InvalidRestDirectoryException extends coldfusion.runtime.ApplicationException {
        public String path;
        public String name;

        public InvalidRestDirectoryException(String name, String path) {
            this.path = path;
            this.name = name;
        }
    }
    
    public void setDefaultApplication(boolean isDefApp){
        this.isDefApp = isDefApp;
    }
    
    public boolean isDefaultApplication(){
        return this.isDefApp;
    }
    
    /**
     * Default applications contribute no name, only the host. For example, host "h1" with name
     * "api" gives "h1api", a default app on host "h1" gives "h1", and a default app with no host
     * gives "".
     */
    public String getAppKey(){
        String finalAppName = "";
        if(!isDefApp){
            if(this.givenName!=null){
                finalAppName = this.givenName;
            }else{
                finalAppName = this.appName;
            }
        }
        
        if(null != host && 0 != host.length()){
            finalAppName = host + finalAppName;
        }
        return  finalAppName;
    }
}
