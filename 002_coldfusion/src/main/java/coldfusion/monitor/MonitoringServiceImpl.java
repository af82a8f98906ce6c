/*
 * Implements the server's monitoring service. It loads general and alert settings from a
 * serialized config file and owns one timing, error, active-request, throttle, memory, query, pool
 * and alert monitor each. It answers report and reset calls by delegating to those monitors or to
 * shared singletons such as the page-stat dictionary, the cache helper and the embedded monitoring
 * server. The two ConfigMaps hold the configuration: most setters write only into them, and
 * store() serializes both and reruns initialize(), which copies flags into fields and reloads the
 * monitors. It also re-encrypts the stored mail server password when the password seed changes,
 * and keeps a counter that signals whether new requests should be rejected.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.aliasing.AliasManager;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.timing.TimingRequestMonitor;
import coldfusion.monitor.timing.TimingRequestStats;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ResponseConstants;
import coldfusion.monitor.util.ThreadStat;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.SchedulerService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SoftCache;
import coldfusion.vfs.VFSUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Registered as an Observer of PasswordUtils in start(), so update() receives each new password
 * seed.
 */
public class MonitoringServiceImpl extends ServiceBase implements MonitoringService, Observer {

	/**
	 * The same file is read by load(), written by store() and set as the watched file in the
	 * constructor.
	 */
	private File configFile;
    private TimingRequestMonitor timingRequestMonitor = new TimingRequestMonitor();
    /**
     * Built over the same timingRequestMonitor instance that this class loads and resets, so both
     * work from one source of timing data.
     */
    private TimingRequestStats timingRequestStats = new TimingRequestStats(timingRequestMonitor);
    private RequestErrorMonitor requestErrorMonitor = new RequestErrorMonitor();
    private ActiveRequestMonitor activeRequestMonitor = new ActiveRequestMonitor();
    private RequestThrottleMonitor requestThrottleMonitor = new RequestThrottleMonitor();
    private MemoryMonitor memoryMonitor = new MemoryMonitor();
    private QueryMonitor queryMonitor = new QueryMonitor();
    private JDBCPoolMonitor jdbcPoolMonitor = new JDBCPoolMonitor();
    private AlertManager alertManager = new AlertManager();
	/**
	 * Null until load() runs, so every setter that writes into generalSettings needs load() to
	 * have run first.
	 */
	private ConfigMap generalSettings;
	private ConfigMap alertSettings;
    /**
     * Cached from generalSettings by initialize(); apart from isEnabled, the setters change only
     * the map, so these fields keep their old values until store() calls initialize().
     */
    private boolean isEnabled = false;
    private boolean isMemoryMonitoringEnabled = false;
    private boolean isProfilingEnabled = false;
    private boolean ismonitoringserverenabled = false;
    private boolean isAdminEnabled = false;
    /**
     * Set only by setMonitoringEnabled and reported as STATECHANGEDAT by getMonitorStatus.
     */
    private Date stateChangedAt = new Date();
    /**
     * The four path arrays stay null until a map with the matching key passes through
     * setIncludeExcludes or setProfilingIncludeExcludes.
     */
    private String[] includeList;
    private String[] excludeList;
    private String[] includeProfilingList;
    private String[] excludeProfilingList;
    /**
     * Taken when this service is constructed; getHeartBeat measures SERVERUPTIME from it.
     */
    private Date serverStartedAt = new Date();
    private String serverIPAddress;
    private String hostName;
    /**
     * False until the first load() finishes; initialize() reads it to run the RequestMonitorData
     * setup and teardown steps only on that first load.
     */
    private boolean isMonitoringLoaded = false;
    /**
     * Static so getBaseWebServerURL can be read without an instance; initialize() refreshes it
     * from the "webserverurl" setting.
     */
    private static String webserverURL = "";
    
    private SchedulerService schedulerService = ServiceFactory.getSchedulerService();
    /**
     * Maps each caller's Runnable to its RunnableWrapper so cancelTask can find and cancel the
     * live wrapper for the same task.
     */
    private HashMap scheduledTasks = new HashMap();
    private AliasManager aliasManager = new AliasManager();
    /**
     * Latest non-empty seed received in update(); null until the first notification, which is only
     * recorded.
     */
    private String seed;

    /**
     * Counts rejectNewRequests calls not yet matched by acceptNewRequests; changes happen under
     * the instance lock, and volatile lets isRejectNewRequestsEnabled read it without that lock.
     */
    private volatile short alertsCounter = 0;

    private Logger logger = CFLogs.SERVER_LOG;
    
    /**
     * Only the language code of the default locale at construction, such as "en", reported as
     * SERVERLOCALE.
     */
    private String localeString = Locale.getDefault().getLanguage();

    /**
     * Resolves the local host once; if that fails the IP becomes "" while hostName stays null.
     * Settings are not read here, so load() must still run before the setters are used.
     */
    public MonitoringServiceImpl(File configFile) {
        super();
        this.configFile = configFile;
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            serverIPAddress = localHost.getHostAddress();
            hostName = localHost.getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Monitoring Service: Unable to determine server IP address.", e);
            serverIPAddress = "";
        }
        // Turns on watching of the config file, then registers this instance with the event
        // handlers as their monitoring service.
        setEnableWatch(true);
        setWatchFile(configFile);
        AbstractRequestMonitorEventHandler.setMonitoringService(this);
    }

    /**
     * super.start() runs before the observer is registered and before the embedded server starts,
     * which starts only when the settings enable it (ismonitoringserverenabled). A server start
     * failure is logged and then surfaces as a ServiceException.
     */
    public void start() throws ServiceException {
    	super.start();
        PasswordUtils.getInstance().addObserver(this);
        if (ismonitoringserverenabled)
    	    startJettyServer();
    }

    public void createSnapshotDir() {
        Snapshot.createSnapshotDir();
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    /**
     * Does nothing when already enabled; otherwise turns SoftCache statistics on and then sets the
     * flag in both the map and the field, but nothing is written to disk until store().
     */
    public void startMonitoring() {
        if (isEnabled)
            return;
        SoftCache.setStatsEnabled(true);
        setMonitoringEnabled(true);
    }

    public void stopMonitoring() {
        if (!isEnabled)
            return;
        SoftCache.setStatsEnabled(false);
        setMonitoringEnabled(false);
    }
    
    /**
     * Any exception from the embedded server is logged to the monitor log and rethrown wrapped, so
     * callers see only ServiceException.
     */
    public void startJettyServer() throws ServiceException {
        try {
            MonitoringServer.getInstance().startServer();
        } catch (Exception e) {
            CFLogs.MONITOR_LOG.error(e);
            throw new ServiceException(e);
        }
    }

    public boolean isMonitoringServerRunning() {
        return MonitoringServer.getInstance().isRunning();
    }
	
	public int getJettyServerPort() {
        return MonitoringServer.getInstance().getPort();
    }
	
	public String getJettyServerProtocol() {
        return MonitoringServer.getInstance().getProtocol();
    }

    public boolean isMonitoringServerEnabled() {
        return ismonitoringserverenabled;
    }
    
    public static String getBaseWebServerURL() {
    	return webserverURL;
    }
    
    /**
     * Changes only the map; the static webserverURL read by getBaseWebServerURL updates when
     * initialize() runs after store().
     */
    public void setBaseWebServerUrl(String baseUrl) {
    	generalSettings.put("webserverurl", baseUrl);
    	
    }
    
    /**
     * Records the setting only; it neither starts nor stops the running server, and start() reads
     * the cached flag.
     */
    public void setIsMonitoringServerEnabled(boolean enable) {
        generalSettings.put("ismonitoringserverenabled", enable);
    }

    public boolean isMonitoringEnabled() {
        return isEnabled;
    }

    public boolean isMemoryMonitoringEnabled() {
        return isMemoryMonitoringEnabled;
    }

    public void enableMemoryMonitoring() {
        setMemoryMonitoringEnabled(true);
    }

    public void disableMemoryMonitoring() {
        setMemoryMonitoringEnabled(false);
    }

    /**
     * Like setProfilingEnabled, this leaves isMemoryMonitoringEnabled unchanged until initialize()
     * copies the map value back.
     */
    private void setMemoryMonitoringEnabled(boolean enable) {
        generalSettings.put("memorymonitoringenabled", enable);
    }
    
    public boolean isProfilingEnabled() {
        return isProfilingEnabled;
    }
    
    public void enableProfiling() {
        setProfilingEnabled(true);
    }
    
    public void disableProfiling() {
        setProfilingEnabled(false);
    }
    
    private void setProfilingEnabled(boolean enable) {
        generalSettings.put("profilingenabled", enable);
    }

    public boolean isMonitoringAdminEnabled() {
        return isAdminEnabled;
    }

    public String getServerIPAddress() {
        return serverIPAddress;
    }

    public String getServerHostName() {
        return hostName;
    }

    /**
     * Builds a Struct with upper-case keys; CURRENTSERVERTIME is added so a client can compare
     * SERVERSTARTTIME and STATECHANGEDAT against the server's own clock.
     */
    public Map getMonitorStatus() {
    	Struct status = new Struct();
        status.put("SERVERIPADDRESS", serverIPAddress);
        status.put("SERVERSTARTTIME", serverStartedAt);
        status.put("ISENABLED", isEnabled);
        status.put("ISMEMORYMONITORINGENABLED", isMemoryMonitoringEnabled());
        status.put("ISPROFILINGENABLED", isProfilingEnabled());
        status.put("STATECHANGEDAT", stateChangedAt);
        status.put("CURRENTSERVERTIME", new Date());
        status.put("SERVERLOCALE",localeString);
        return status;
    }
    
    /**
     * Unlike the other flag setters, this updates the field at once and stamps stateChangedAt, so
     * getMonitorStatus reflects the change before any store().
     */
    private void setMonitoringEnabled(boolean enable) {
        generalSettings.put("monitoringenabled", enable);
        isEnabled = enable;
        stateChangedAt = new Date();
    }

    /**
     * Defaults to false when "includecfadmin" is missing from the map.
     */
    private void setMonitoringAdminEnabled() {
        isAdminEnabled = Settings.toBooleanValue(generalSettings, "includecfadmin", false);
    }

    /**
     * Cancels any earlier wrapper for the same task first, so one task never has two schedules.
     * With interval 5000 the first run is due about 5 seconds after this call.
     */
    public void scheduleTask(Runnable task, long interval) {
        cancelTask(task);
        RunnableWrapper r = new RunnableWrapper(task, interval);
        scheduledTasks.put(task, r);
        r.schedule();
    }

    /**
     * Sets the wrapper's cancelled flag rather than removing anything from the scheduler, so a run
     * already queued returns at once and does not schedule again.
     */
    public void cancelTask(Runnable task) {
        RunnableWrapper r = (RunnableWrapper)scheduledTasks.get(task);
        if (r != null) {
            r.cancel();
            scheduledTasks.remove(task);
        }
    }

    /**
     * The file holds a Vector whose index 0 is the general settings and index 1 the alert
     * settings, the same order store() writes; a null or non-ConfigMap entry is replaced by an
     * empty map.
     */
    public void load() throws ServiceException{
        if (configFile.exists()) {
        	Vector settings = (Vector) deserialize(configFile);
        	Object config = settings.get(0);
            if ( config != null && config instanceof ConfigMap) {
            	generalSettings = (ConfigMap) settings.get(0);
            }
            else generalSettings = new ConfigMap();
        	
        	config = settings.get(1);
            if ( config != null && config instanceof ConfigMap) {
            	alertSettings = (ConfigMap) settings.get(1);
            }
            else alertSettings = new ConfigMap();
        }
        else {
            generalSettings = new ConfigMap();
            alertSettings = new ConfigMap();
        }
        
        // Both maps get this service as their listener, including freshly created empty ones.
        generalSettings.setConfigMapListener(this);
        alertSettings.setConfigMapListener(this);
            
        // initialize() runs while isMonitoringLoaded is still false, which triggers its first-load
        // steps; setting the flag afterwards makes later initialize() calls from store() skip
        // them.
        initialize();
        isMonitoringLoaded = true;
    }
    
    private void initialize() {
    	// enabledChanged is true only when the stored flag differs from the current field. On
    	// first load with "monitoringenabled" true, true XOR false gives true, and each monitor's
    	// load receives that.
    	boolean newEnabled = Settings.toBooleanValue(generalSettings, "monitoringenabled", false);
    	boolean enabledChanged = newEnabled ^ isEnabled;
    	isEnabled = newEnabled;
    	// Only on the first load, and only when monitoring is enabled, is RequestMonitorData set
    	// up with monitoring turned on before the monitors load.
    	if (isEnabled && !isMonitoringLoaded) {
            RequestMonitorData.setup().setDoMonitor(true);
        }
    	isMemoryMonitoringEnabled = Settings.toBooleanValue(generalSettings, "memorymonitoringenabled", false);
    	isProfilingEnabled = Settings.toBooleanValue(generalSettings, "profilingenabled", false);
    	ismonitoringserverenabled = Settings.toBooleanValue(generalSettings, "ismonitoringserverenabled", false);
    	webserverURL = Settings.toStringValue(generalSettings, "webserverurl", "");
    	memoryMonitor.load(this, enabledChanged);
    	timingRequestMonitor.load(this, enabledChanged);
    	queryMonitor.load(this, enabledChanged);
    	alertManager.load(this, enabledChanged);
        // These calls also write default values back into generalSettings for missing keys: "" for
        // path lists and an empty Array for aliases.
        setIncludeExcludes(generalSettings);
        setProfilingIncludeExcludes(generalSettings);
        setAliasSettings(generalSettings);
        setMonitoringAdminEnabled();
        RequestMonitorEventProcessor.load(this);
        RequestMonitorData.load(this);
        // Teardown runs on the first load after every loader has run, even when the setup above
        // was skipped because monitoring was off.
        if (!isMonitoringLoaded) {
            RequestMonitorData.teardown();
        }
    }

    /**
     * Writes both maps in the order load() reads them, then reapplies pending map changes to the
     * cached fields and monitors.
     */
    @Override
    public void store() throws ServiceException {
    	Vector v = new Vector();
    	v.add(generalSettings);
    	v.add(alertSettings);
        serialize(v, configFile);
        initialize();
    }
    
    public boolean isLoaded() {
        return isMonitoringLoaded;
    }

    /**
     * Chooses among three lookups. A null or empty path returns every page stat. A path with a
     * function name returns at most one stat. A path alone, such as ("/a.cfm", ""), returns all
     * stats for that template. Each stat is converted with toResponseMap(true).
     */
    public List getRequestDetails(String templatePath, String functionName) {
        ArrayList pageDetails = new ArrayList();
        Iterator pageStats;
        PageStat pageStat;
        if (templatePath != null && !templatePath.equals("")) {
            if (functionName != null && !functionName.equals("")) {
                pageStat = PageStatDictionary.getInstance().findPageStat(templatePath, functionName);
                if (pageStat != null)
                    pageDetails.add(pageStat.toResponseMap(true));
            } else {
                pageStats = PageStatDictionary.getInstance().findPageStats(templatePath);
                if (pageStats != null) {
                    while (pageStats.hasNext()) {
                        pageDetails.add(((PageStat) pageStats.next()).toResponseMap(true));
                    }
                }
            }
        } else {
            pageStats = PageStatDictionary.getInstance().getAllPageStats();
            while (pageStats.hasNext()) {
                pageDetails.add(((PageStat) pageStats.next()).toResponseMap(true));
            }
        }
        return pageDetails;
    }

    /**
     * A null or empty path returns every thread stat. A path with lineNo of 0 or less returns all
     * thread stats for that template; a positive lineNo returns at most the one stat at that line.
     */
    public List getThreadDetails(String templatePath, int lineNo) {
        ArrayList pageDetails = new ArrayList();

        Iterator threadStats;

        ThreadStat threadStat;

        if (templatePath != null && templatePath.length() != 0) {
            if (lineNo <= 0) {
                threadStats = PageStatDictionary.getInstance().findThreadStats(templatePath);
                while (threadStats.hasNext()) {
                    pageDetails.add(((ThreadStat) threadStats.next()).toResponseMap(true));
                }
            } else {
                threadStat = PageStatDictionary.getInstance().findThreadStat(templatePath, lineNo);
                if (threadStat != null)
                    pageDetails.add(threadStat.toResponseMap(true));
            }
        } else {
            threadStats = PageStatDictionary.getInstance().getAllThreadStats();
            while (threadStats.hasNext()) {
                pageDetails.add(((ThreadStat) threadStats.next()).toResponseMap(true));
            }
        }
        return pageDetails;
    }

    public List getTopSlowRequests() {
        return this.timingRequestStats.getTopSlowRequests();
    }

    public List getAverageTopSlowRequests() {
        return this.timingRequestStats.getAvgTopSlowRequests();
    }

    public List getTopSlowThreads() {
        return this.timingRequestStats.getTopSlowThreads();
    }

    public List getSlowRequestInvocationData(String uri, String functionName) {
        return this.timingRequestStats.getSlowRequestInvocationData(uri, functionName);
    }
    
    public List getAverageSlowRequestInvocationData(String uri, String functionName) {
        return this.timingRequestStats.getAverageSlowRequestInvocationData(uri, functionName);
    }

    public List getSlowThreadInvocationData(String templatePath, int lineNo) {
        return this.timingRequestStats.getSlowThreadInvocationData(templatePath, lineNo);
    }

    public List getTopCumulativeServerTimeSpent() {
        return this.timingRequestStats.getTopCumulativeServerTimeSpent();
    }

    public List getTopMemoryUsedRequests() {
        return getMemoryMonitor().getTopMemoryUsedRequests();
    }

    public void resetTopMemoryUsedRequests() {
        getMemoryMonitor().resetTopMemoryUsedRequests();
    }

    public List getRequestMemoryUsedDetails(String uri, String functionName) {
        return getMemoryMonitor().getRequestMemoryUsedDetails(uri, functionName);
    }

    public List getTopMemoryUsedThreads() {
        return getMemoryMonitor().getTopMemoryUsedThreads();
    }

    public void resetTopMemoryUsedThreads() {
        getMemoryMonitor().resetTopMemoryUsedThreads();
    }
    
    public void callGC() {
    	 System.gc();
    }

    public List getThreadMemoryUsedDetails(String templatePath, int lineNo) {
        return getMemoryMonitor().getThreadMemoryUsedDetails(templatePath, lineNo);
    }

    public Map getCFThreadQueueStats() {
        return activeRequestMonitor.getCFThreadQueueStats();
    }

    public List getRequestWithErrors() {
        return requestErrorMonitor.getRequestWithErrors();
    }

    public List getErrorHistoryData(String templatePath, String functionName) {
        return requestErrorMonitor.getErrorHistoryData(templatePath, functionName);
    }

    public Map getLastError() {
        return requestErrorMonitor.getLastError();
    }

    public List getTimedOutRequests() {
        return requestErrorMonitor.getTimedOutRequests();
    }

    public List getTimeOutHistoryData(String templatePath, String functionName) {
        return requestErrorMonitor.getTimeOutHistoryData(templatePath, functionName);
    }

    public List getTopHitCounts() {
        return this.timingRequestStats.getTopHitCounts();
    }

    
    public Map getHitCountStats() {
        return this.timingRequestStats.getHitCountStats();
    }
    
    public double getRequestLoad() {
        return this.timingRequestStats.getRequestLoad();
    }

    public Map getRequestQueueStats() {
        return activeRequestMonitor.getRequestQueueStats();
    }
    
    public double getAverageResponseTime() {
        return this.timingRequestStats.getAverageResponseTime();
    }
    
    public int getLoggedInUserCount() {
        return this.activeRequestMonitor.getLoggedInUserCount();
    }
    
    public int getActiveSessionCount(String cfApplicationName) {
        return this.activeRequestMonitor.getActiveSessionCount(cfApplicationName);
    }

    /**
     * Starts from the timing report map and merges the memory, query and error maps into it; a key
     * repeated by a later monitor replaces the earlier value.
     */
    public Map getCurrentReportsSize() {
        Map reportsSize = this.timingRequestStats.getCurrentReportsSize();
        reportsSize.putAll(this.memoryMonitor.getCurrentReportsSize());
        reportsSize.putAll(this.queryMonitor.getCurrentReportsSize());
        reportsSize.putAll(this.requestErrorMonitor.getCurrentReportsSize());
        return reportsSize;
    }

    public List getAllActiveRequests() {
        return activeRequestMonitor.getAllActiveRequests();
    }
    
    public List getAllActiveCFThreads() {
        return activeRequestMonitor.getAllActiveCFThreads();
    }
    

    public List getActiveCFThreads(String requestThreadName) {
        return activeRequestMonitor.getActiveCFThreads(requestThreadName);
    }

    public Map getCFThreadDetails(String javaThreadName) {
        return activeRequestMonitor.getCFThreadDetail(javaThreadName);
    }

    public boolean abortCFThread(String javaThreadName) {
        return activeRequestMonitor.abortCFThread(javaThreadName);
    }

    public boolean abortRequest(String threadName) {
        return activeRequestMonitor.abortRequest(threadName);
    }

    public List getTopSlowQueries() {
        return queryMonitor.getTopSlowQueries();
    }

    public List getTopAverageSlowQueries() {
        return queryMonitor.getTopAverageSlowQueries();
    }

    public List getTopMemoryUsedQueries() {
        return queryMonitor.getTopMemoryUsedQueries();
    }

    public List getTopFrequentlyRunQueries() {
        return queryMonitor.getTopFrequentlyRunQueries();
    }

    public void resetTopFrequentlyRunQueries() {
        queryMonitor.resetTopFrequentlyRunQueries();
        
    }
    
    public List getQueryDetails(String templatePath, String functionName, int lineNo) {
        return queryMonitor.getQueryDetails(templatePath, functionName, lineNo);
    }

    public List getActiveQueries() {
        return queryMonitor.getActiveQueries();
    }

    public List getCachedQueries() {
        return queryMonitor.getCachedQueries();
    }

    public Map getQueryCacheStats() {
        return queryMonitor.getQueryCacheStats();
    }

    public List getDbPoolStats() {
        return jdbcPoolMonitor.getDbPoolStats();
    }

	public List getTopMemoryUsedSessions() {
	    return getMemoryMonitor().getTopMemoryUsedSessions();
	}

	public void resetTopMemoryUsedSessions() {
		getMemoryMonitor().resetTopMemoryUsedSessions();
	}
	
	public List getSessionMemoryUsedDetails(String appName, String sessionId) {
            return getMemoryMonitor().getSessionMemoryUsedDetails(appName, sessionId);
	}

    public Map getJVMMemoryStats() {
        return this.memoryMonitor.getJVMMemoryStats();
    }
    
    public Map getGlobalVFSMemoryStats() {
        return VFSUtils.getGlobalVFSMetaData();
    }

	/**
	 * Same call as getActiveSessions, but with null passed as the application name.
	 */
	public List getAllActiveSessions() {
		return this.activeRequestMonitor.getAllActiveSessions(null);
	}
	
    public List getActiveSessions(String cfApplicationName) {
        return this.activeRequestMonitor.getAllActiveSessions(cfApplicationName);
    }

	public List getServerScopeMemoryUsed() {
		return getMemoryMonitor().getServerScopeMemoryUsed();
	}

	public Map getAllApplicationScopesMemoryUsed() {
		return this.memoryMonitor.getAllApplicationScopesMemoryUsed();
	}

	public List getApplicationScopeMemoryUsed(String applicationName) {
		return this.memoryMonitor.getApplicationScopeMemoryUsed(applicationName);
	}

    public Map getMemoryUtilizationSummary() {
        return this.memoryMonitor.getMemoryUtilizationSummary();
    }

    public List getRequestThrottleStats() {
        return this.requestThrottleMonitor.getRequestThrottleStats();
    }

    public Map getCurrentThrottleStats() {
        return this.requestThrottleMonitor.getCurrentThrottleStats();
    }
    
    public Map getTemplateCacheStats() {
        return TemplateCacheMonitor.getTemplateCacheStats();
    }

    public List getAlertList() {
        return null;
    }

    public Snapshot getSnapshotData() {
        return new Snapshot();
    }

    public boolean deleteAlert(String alertType, String alertTime) {
        return this.alertManager.deleteHistory(alertType, alertTime);
    }

    public List getAlertHistory() {
        return this.alertManager.getAlertHistory();
    }

    /**
     * Clears the timing, error, memory, throttle, query and pool monitors and the page-stat
     * dictionary; the alert manager and active-request monitor are not reset here.
     */
    public void resetStats() {
        this.timingRequestMonitor.reset();
        this.requestErrorMonitor.reset();
        this.memoryMonitor.reset();
        resetThrottleStats();
        this.queryMonitor.reset();
        this.jdbcPoolMonitor.reset();
        PageStatDictionary.getInstance().clear();
    }

	public void resetTimedOutStats() {
		this.requestErrorMonitor.resetTimeOutStats();
		
	}

	public void resetErrorStats() {
		this.requestErrorMonitor.resetErrorStats();		
	}

	public void resetCumulativeServerTimeSpentRequests() {
		this.timingRequestMonitor.resetCumulativeServerTimeSpentRequests();
		
	}

	public void resetTopSlowRequests() {
		this.timingRequestMonitor.resetTopSlowRequests();
		
	}
	
	public void resetAverageTopSlowRequests() {
        this.timingRequestMonitor.resetAvgTopSlowRequests();
        
    }

	public void resetThrottleStats() {
		this.requestThrottleMonitor.reset();
	}

	public void resetTopSlowQueries() {
		this.queryMonitor.resetTopSlowQueries();		
	}

	public void resetTopAverageSlowQueries() {
		this.queryMonitor.resetTopAverageSlowQueries();
		
	}

	public void resetTopMemoryUsedQueries() {
		this.queryMonitor.resetTopMemoryUsedQueries();
		
	}

	public void resetDbPoolStats() {
		this.jdbcPoolMonitor.reset();
	}

	public void resetTopSlowCFThreads() {
		this.timingRequestMonitor.resetTopSlowThreads();
	}

    /**
     * Returns a duplicate without the alias list, so callers get the general settings without
     * aliases and edits to the result do not reach the live map; a duplicate failure is logged and
     * rethrown unchecked.
     */
    public Map getMonitorSettings() {
        try {
            Map dup = generalSettings.duplicate();
            dup.remove("aliassetting");
            return dup;
        } catch (IllegalAccessException e) {
            logger.error("Error retrieving monitor settings",e);
            throw new RuntimeWrapper(e);
        }
    }
    
    /**
     * First parses the incoming path keys into the cached arrays, then overwrites those keys with
     * lists rebuilt from the arrays before merging into generalSettings. If
     * "includemonitortemplatepaths" is absent, the map first gets "" and then the previous
     * includeList, so omitted keys keep their old values.
     */
    public synchronized void setMonitorSettings(Map settings) {
        setIncludeExcludes(settings);
        setProfilingIncludeExcludes(settings);
        settings.put("includemonitortemplatepaths", Settings.toStringList(includeList));
        settings.put("excludemonitortemplatepaths", Settings.toStringList(excludeList));
        settings.put("includeprofilingtemplatepaths", Settings.toStringList(includeProfilingList));
        settings.put("excludeprofilingtemplatepaths", Settings.toStringList(excludeProfilingList));
        generalSettings.putAll(settings);
    }

    /**
     * Ignored unless all three upper-case keys are present. After the edit, the alias entry in
     * generalSettings is replaced by the manager's current list, keeping the stored settings in
     * step with the manager.
     */
    public synchronized void addAlias(Map settings) {
        if ( (null != settings) &&
                settings.containsKey("TEMPLATEPATH") &&
                settings.containsKey("ALIASNAME") &&
                settings.containsKey("PARAMETERS")) {

            aliasManager.editAlias(settings);            
            generalSettings.remove("aliassetting");
            generalSettings.put("aliassetting", aliasManager.getAliasList());
        }
    }
    
    public synchronized void deleteAlias(String templatePath){
        if (templatePath != null) {
            aliasManager.deleteAlias(templatePath);
            generalSettings.remove("aliassetting");
            generalSettings.put("aliassetting", aliasManager.getAliasList());
        }
    }
        
    /**
     * Same refresh of the alias entry as addAlias, applied after a bulk update.
     */
    public void updateAlias(List settings) {
        if (null != settings) {
            aliasManager.updateAlias(settings);            
            generalSettings.remove("aliassetting");
            generalSettings.put("aliassetting", aliasManager.getAliasList());
        }
    }
    
	public Map getMonitorSettingsKeys() {
		return Settings.getGeneralSettingsKeys();
	}
	
	/**
	 * Validation runs before anything is written. The existing per-type map is then given this
	 * listener, and the new values are merged into it rather than replacing it.
	 */
	public synchronized void setAlertSettings(String alertType, Map settings) {
		alertManager.validateSettings(alertType, settings);		
		ConfigMap alertConfig = (ConfigMap) getAlertSettings(alertType);
        alertConfig.setConfigMapListener(this);
		alertConfig.putAll(settings);
	}
	
	/**
	 * Returns the live nested map from alertSettings, not a copy, so setAlertSettings can cast it
	 * and write into it.
	 */
	public Map getAlertSettings(String alertType) {
		return (Map) alertSettings.get(alertType);
	}

    public List listValidAlertTypes() {
        return this.alertManager.listValidAlertTypes();
    }
    
    public Map getAlertSettingsInternal() {
        return alertSettings;
    }
    
    public List getAliasSettings() {
        return aliasManager.getAliasList();
    }

    public List getAlertStatus(boolean getActiveAlerts) {
        return this.alertManager.getAlertStatus(getActiveAlerts);
    }

    public String[] getIncludeProfilingList() {
        return includeProfilingList;
    }
    
    public String[] getExcludeProfilingList() {
        return excludeProfilingList;
    }

    
    public String[] getIncludeList() {
        return includeList;
    }
    
    public String[] getExcludeList() {
        return excludeList;
    }
    
    /**
     * For a present key, the field gets de-duplicated strings. For a missing key, "" is stored in
     * the map and the field keeps its earlier value, which setMonitorSettings relies on.
     */
    public void setIncludeExcludes(Map map) {
        if (map.get("includemonitortemplatepaths") != null) {
            includeList = Settings.toUniqueStrings(map, "includemonitortemplatepaths", "");
        }
        else  map.put("includemonitortemplatepaths", "");
        if (map.get("excludemonitortemplatepaths") != null) {
            excludeList = Settings.toUniqueStrings(map, "excludemonitortemplatepaths", "");
        }
        else  map.put("excludemonitortemplatepaths", "");
    }
    
    public void setProfilingIncludeExcludes(Map map) {
        if (map.get("includeprofilingtemplatepaths") != null) {
            includeProfilingList = Settings.toUniqueStrings(map, "includeprofilingtemplatepaths", "");
        }
        else  map.put("includeprofilingtemplatepaths", "");
        if (map.get("excludeprofilingtemplatepaths") != null) {
            excludeProfilingList = Settings.toUniqueStrings(map, "excludeprofilingtemplatepaths", "");
        }
        else  map.put("excludeprofilingtemplatepaths", "");
    }
    
    /**
     * A missing alias list is stored as an empty Array, so later reads and
     * getAliasSettings-related writes find a list under the key.
     */
    public void setAliasSettings(Map map) {
        if (map.get("aliassetting") != null )
            aliasManager.setAliasMap((List)map.get("aliassetting"));
        else map.put("aliassetting", new Array());
    }
    
    public TimingRequestMonitor getTimingRequestMonitor() {
        return this.timingRequestMonitor;
    }
    
    public RequestErrorMonitor getRequestErrorMonitor() {
        return requestErrorMonitor;
    }
    
    public RequestThrottleMonitor getRequestThrottleMonitor() {
        return this.requestThrottleMonitor;
    }
    
    public MemoryMonitor getMemoryMonitor() {
        return this.memoryMonitor;
    }
    
    public QueryMonitor getQueryMonitor() {
        return queryMonitor;
    }

    /**
     * Wraps a task so that it reschedules itself after each run. The next due time is computed
     * only after the run finishes, so the spacing between runs is interval plus run time. An
     * exception from the task ends the chain, because schedule() is not reached.
     */
    private class RunnableWrapper implements Runnable {
        private Runnable runnable;
        private long interval;
        private boolean cancelled = false;
        
        public RunnableWrapper(Runnable runnable, long interval) {
            this.runnable = runnable;
            this.interval = interval;
        }
        
        public void schedule() {
            // The check keeps a cancelled wrapper from putting itself back into the scheduler.
            if (cancelled) return;
            schedulerService.schedule(this, System.currentTimeMillis() + interval);
        }
        
        public void run() {
            if (cancelled) return;
            this.runnable.run();
            this.schedule();
        }
        
        public void cancel() {
            this.cancelled = true;
        }
    }

    public Map getMonitorSettingsInternal() {
        return generalSettings;
    }

    /**
     * True while any reject request is outstanding, however many.
     */
    public boolean isRejectNewRequestsEnabled() {
        return (alertsCounter > 0);
    }

    /**
     * Calls nest: reject, reject, accept leaves the counter at 1, so new requests are still
     * rejected until a second accept.
     */
    public synchronized void rejectNewRequests() {
        alertsCounter++;
    }

    /**
     * The clamp keeps unmatched accept calls from driving the counter below zero, which would
     * otherwise cancel a later reject.
     */
    public synchronized void acceptNewRequests() {
        alertsCounter--;
        if (alertsCounter < 0) {
            alertsCounter = 0;
        }
    }

    /**
     * Builds a compact status Struct from several monitors. REQQUEUED and REQRUNNING are copied
     * from the queue stats, FREEMEMORY and USEDMEMORY from the JVM stats, and SERVERUPTIME is
     * milliseconds since construction, for example 60000 one minute later.
     */
    public Map getHeartBeat() {
    	 Map quickSnapShot = new Struct();
    	 Map allStats = activeRequestMonitor.getRequestQueueStats();
    	 quickSnapShot.put("REQQUEUED", allStats.get("REQQUEUED"));
    	 quickSnapShot.put("REQRUNNING", allStats.get("REQRUNNING"));
	     quickSnapShot.put("REQTIMEDOUT", new Long(requestErrorMonitor.getTimedOutRequestsCount()));
	     quickSnapShot.put("REQPERSEC", new Double(timingRequestMonitor.getRequestLoad()));
	     quickSnapShot.put("AVGTIME", new Double(timingRequestMonitor.getAverageResponseTime()));
	     quickSnapShot.put("ALLREQERRORCOUNT", new Double(requestErrorMonitor.getRequestErrorsCount()));
	     quickSnapShot.put ("ACTIVEALERT", alertManager.getAlertStatus(true));
	     quickSnapShot.put(ResponseConstants.ALERT_STATUSFLAGS, alertManager.getAlertStatusFlags());
	     quickSnapShot.put("SERVERUPTIME", new Long(new Date().getTime() - serverStartedAt.getTime()));
	     Map map = memoryMonitor.getJVMMemoryStats();
	     quickSnapShot.put("FREEMEMORY", map.get("FREEMEMORY"));
	     quickSnapShot.put("USEDMEMORY", map.get("USEDMEMORY"));
	     return quickSnapShot;
	}
	
	public AliasManager getAliasManager() {
        return aliasManager;
    }

	public void setCacheProperties(Map prop) {
		CacheTagHelper.setCacheProperties(prop, null);
	}

	public List getObjectCacheMetadata(String appName) {
		return CacheTagHelper.getObjectCacheMetadata(appName);
	}

    public List getAllApplicationCacheMetadata() {
        return CacheTagHelper.getAllApplicationCacheMetadata();
	}
	
    public List getAllServerCacheMetadata() {
        return CacheTagHelper.getAllServerCacheMetatdata();
	}
	
    public List getTemplateCacheMetadata(String appName) {
        return CacheTagHelper.getTemplateCacheMetadata(appName);
	}

	/**
	 * Reacts only to PasswordUtils notifications carrying a non-empty String. The first seed is
	 * only recorded; each later one triggers re-encryption from the previous seed to the new one.
	 */
	public void update(Observable o, Object arg) {
	
	       String oldSeed = seed;
	       if(o instanceof PasswordUtils && arg != null && arg instanceof String){
	           String seedVal = (String)arg;
	       if (seedVal != null && seedVal.length() > 0) { 
		       seed = seedVal;
		       if (oldSeed == null) {
		           return;
		       }
		       reEncryptPassword(oldSeed);	      
	     }
	   }
		
	}
	
	
	/**
	 * Seeds are compared ignoring case, and matching seeds mean no work. Admin authentication
	 * happens before the password is read; a re-encryption failure is logged and the previously
	 * stored value stays in place.
	 */
	private void reEncryptPassword(String oldSeed) {
		
        if (oldSeed.equalsIgnoreCase(seed)) {
            return;
        }
        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();
        String oldPassword = getMailPassword();
        if (oldPassword != null && oldPassword.length() > 0)
        {
            try {
                String newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed);
                setEncryptedMailPassword(newPassword);
            }
            catch (Exception e) {
            	CFLogs.SERVER_LOG.error(e);
            	return;
            }
        }
	}
	
	/**
	 * Encrypts whatever value is stored under "mailserverpassword" with the given seed, and does
	 * nothing when that value is absent or empty.
	 */
	private void setMailPassword(String seed) {
		String password = getMailPassword();
        if (password != null && password.length() > 0)
        {
		   String newPassword = PasswordUtils.encryptPassword(password, seed);
		   setEncryptedMailPassword(newPassword);
        }	
	}
	
	/**
	 * Locks the map itself, so concurrent password writes from the re-encryption paths are
	 * serialized.
	 */
	private void setEncryptedMailPassword(String password) {
		synchronized (generalSettings) {
		        generalSettings.put("mailserverpassword", password);
		    }		
	}
	
	/**
	 * Null when no mail password has been stored.
	 */
	public String getMailPassword() {
		return Settings.toStringValue(generalSettings, "mailserverpassword", null);
	}	
	 	
	/**
	 * Handles three cases. For versions that PasswordUtils.isAESS rejects, the stored value is
	 * encrypted with the current seed. When the old seed is null or matches the current one
	 * ignoring case, nothing happens. Otherwise the password is re-encrypted from the old seed,
	 * algorithm and version to the current seed, and failures are only logged.
	 */
	public void reEncryptPasswordForMigration(String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
		
		 SecurityService security = ServiceFactory.getSecurityService();
	        security.authenticateAdmin();
	        if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {// reEncrypt only the passwords, that were encrypted using AESS.
	        	setMailPassword(seed);
	        }
	        else if (oldSeed == null || (oldSeed != null && oldSeed.equalsIgnoreCase(seed))) {
	        	return;
	        }
	        else {        	        	
	         	String oldPassword = getMailPassword();
        		if (oldPassword != null && oldPassword.length() > 0){
				try {
					String newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
					setEncryptedMailPassword(newPassword);
				} catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
				}
				
	        }
	    }
	}
}
