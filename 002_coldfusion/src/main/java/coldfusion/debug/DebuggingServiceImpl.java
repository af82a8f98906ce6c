/*
 * Holds the server's debugging configuration, loads it from and saves it to one serialized file,
 * and answers per-request questions about which debug output to produce. load reads a Vector whose
 * slots are the general settings map, the IP allow list, and optionally line-debugger and
 * remote-inspection maps, and store writes them back in the same order. Per-request state lives in
 * two static ThreadLocals: the active Debugger created by reset(int) and a show-debug flag, both
 * cleared by reset(). Line-debugger and remote-inspection calls are forwarded to their config
 * singletons, and CFBuilder sessions are kept in a map that is guarded by synchronizing on that
 * map.
 */
package coldfusion.debug;

import coldfusion.debug.buildersession.CFBuilderSession;
import coldfusion.inspect.weinre.RemoteInspectionConfig;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DebuggingServiceImpl extends ServiceBase implements DebuggingService {
    /**
     * The serialized settings file that load reads and store writes; the constructor also
     * registers it as the watched file.
     */
    private File file = null;
    /**
     * Debugger for the request on the current thread; static, so all instances share the holder,
     * but each thread sees its own value.
     */
    private static ThreadLocal debugger;
    /**
     * Per-thread Boolean show-debug flag; null means it was never set or was cleared, and
     * getShowdebug reads that as true.
     */
    private static ThreadLocal showDebug;
    /**
     * Main debug settings, slot 0 of the serialized Vector; it is null until load runs, so every
     * accessor that reads it needs load first.
     */
    private ConfigMap settings = null;
    /**
     * IP allow list map, slot 1 of the Vector, holding a comma-separated list under the single key
     * "iplist".
     */
    private ConfigMap iplist = null;
    private ConfigMap lineDebugSettings = null;
    /**
     * Cached copy of the "enabled" entry in settings; load derives it and setEnabled updates both
     * in step.
     */
    private boolean enable;
    /**
     * Time of the first getDebugger call since the last reset(int); 0 means not yet stamped. It is
     * an instance field, so it is not kept per thread.
     */
    private long debuggerStartTime = 0;
    private ConfigMap remoteInspectionSettings = null;
    /**
     * Singleton obtained in load; every remote-inspection method below delegates to it, so they
     * all need load to have run.
     */
    private RemoteInspectionConfig remoteInspectionConfig = null;
    /**
     * CFBuilder sessions keyed by client IP; every method that touches it synchronizes on this
     * map.
     */
    private HashMap<String, CFBuilderSession> listOfBuilderSessions = new HashMap<String, CFBuilderSession>();
    
    static {
        try {
            // Forces the named class to load and run its static initializer; if it is not on the
            // classpath the failure is ignored and startup continues.
            Class.forName("coldfusion.debug.DummyDeubgRequestHandler");
        } catch (ClassNotFoundException e) {
        }
        debugger = new ThreadLocal();
        showDebug = new ThreadLocal();
    }

    public DebuggingServiceImpl(File f) {
        file = f;
        // Turns on file watching in the base service and points it at the same settings file.
        setEnableWatch(true);
        setWatchFile(f);
    }

    public Debugger getDebugger() {
        // reset(int) zeroes the field, so the first getDebugger after it records the current time
        // and later calls leave that value unchanged.
        if (this.debuggerStartTime == 0 ){
            this.debuggerStartTime = System.currentTimeMillis() ;
        }
        try {
            // ThreadLocal.get returns null when nothing was set for this thread, for example
            // before reset(int) or after reset().
            return (Debugger) debugger.get();
        } catch (Exception ex) {
            return null;
        }
    }
    
    public long getDebuggerStartTime() {
        return this.debuggerStartTime;
    }

    public Map getSettings() {
        return settings;
    }
    
    public boolean isEnabled() {
        return enable;
    }
    
    public void setEnabled(boolean b) {
        enable = b;
        // Writing into settings as well keeps "enabled" persisted by store and matching what load
        // reads back.
        settings.put("enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public boolean isRobustEnabled() {
        // An application-level enablerobustexception value, when present, overrides the
        // administrator setting, even if it is false.
        Object enablerobustexception = AppHelper.getApplicationSetting("enablerobustexception");
        if(enablerobustexception!=null){
            return Cast._boolean(enablerobustexception);
        }
        Boolean b = (Boolean) settings.get("robust_enabled");
        return (b == null) ? false : b.booleanValue();
    }

    /**
     * Ignores any application override and reports only the stored administrator value, treating
     * an absent key as false.
     */
    public boolean isRobustEnabledInAdministrator() {
        Boolean b = (Boolean) settings.get("robust_enabled");
        return (b == null) ? false : b.booleanValue();
    }

    public void setRobustEnabled(boolean b) {
        settings.put("robust_enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public boolean isTimerEnabled() {
        // load inserts TIMER as false when missing, so after load the key exists; the guard covers
        // a settings map without it.
        if (settings.containsKey("TIMER") == true) {
            return (Boolean) settings.get("TIMER");
        }
        return false;
    }
    
    public boolean isFlashFormCompileErrorsEnabled() {
        if (settings.containsKey("FLASHFORMCOMPILEERRORS") == true) {
            return (Boolean) settings.get("FLASHFORMCOMPILEERRORS");
        }
        return false;
    }
    
    public boolean check(String event) {
        try {
            // A missing key yields null and a non-Boolean value fails the cast; both throw inside
            // the try and are reported as false.
            Boolean result = (Boolean) settings.get(event);
            return result.booleanValue();
        } catch (Exception ex) {
            return false;
        }
        
    }

    public boolean check(int type) {
        // Every event type reads as off while debugging as a whole is disabled, before any
        // per-event setting is consulted.
        if (!isEnabled()) {
            return false;
        }

        try {
            // Each event constant maps to one settings key; a missing key unboxes null, throws,
            // and is caught as false. Type codes not listed fall out of the switch and also return
            // false.
            switch (type) {
                case TEMPLATE_EVENT: {
                    Boolean result = (Boolean) settings.get("Template");
                    return result.booleanValue();
                }
                case EXECUTION_TIME_EVENT: {
                    Boolean result = (Boolean) settings.get("ExecutionTime");
                    return result.booleanValue();
                }
                case DATABASE_EVENT: {
                    Boolean result = (Boolean) settings.get("Database");
                    return result.booleanValue();
                }
                case SQL_QUERY_EVENT: {
                    Boolean result = (Boolean) settings.get("SqlQuery");
                    return result.booleanValue();
                }
                case OBJECT_QUERY_EVENT: {
                    Boolean result = (Boolean) settings.get("ObjectQuery");
                    return result.booleanValue();
                }
                case TRACE_EVENT: {
                    Boolean result = (Boolean) settings.get("Trace");
                    return result.booleanValue();
                }
                case EXCEPTION_EVENT: {
                    Boolean result = (Boolean) settings.get("Exception");
                    return result.booleanValue();
                }
                case LOCKING_WARNING_EVENT: {
                    Boolean result = (Boolean) settings.get("LockWarning");
                    return result.booleanValue();
                }
                case ORM_SQL_QUERY_EVENT: {
                    Boolean result = (Boolean) settings.get("ORMSqlQuery");
                    return true;
                }

                case VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("Variables");
                    return result.booleanValue();
                }
                case APPLICATION_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("ApplicationVar");
                    return result.booleanValue();
                }
                case CGI_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("CGIVar");
                    return result.booleanValue();
                }
                case CLIENT_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("ClientVar");
                    return result.booleanValue();
                }
                case COOKIE_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("CookieVar");
                    return result.booleanValue();
                }
                case FORM_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("FormVar");
                    return result.booleanValue();
                }
                case REQUEST_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("RequestVar");
                    return result.booleanValue();
                }
                case SERVER_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("ServerVar");
                    return result.booleanValue();
                }
                case SESSION_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("SessionVar");
                    return result.booleanValue();
                }
                case URL_VARIABLE_EVENT: {
                    Boolean result = (Boolean) settings.get("URLVar");
                    return result.booleanValue();
                }
                case HTTP_EVENT: {
                    Boolean result = (Boolean) settings.get("Http");
                    return result.booleanValue();
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public boolean getShowdebug() {
        // null means this thread never called setShowdebug or was cleared by reset(); that case
        // shows debug output.
        Boolean b = (Boolean) showDebug.get();
        return b == null ? true : b.booleanValue();
    }
    
    public boolean getShowAjaxDebug(){
        // Only the application setting decides, with no administrator fallback; absence, or any
        // value Cast._boolean reads as false, gives false.
        Object appCFCDebugSetting = AppHelper.getApplicationSetting("showajaxdebugoutput");
        if(appCFCDebugSetting!= null && Cast._boolean(appCFCDebugSetting) == true){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public void setShowdebug(boolean b) {
        showDebug.set(b ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isAjaxDebugEnabled() {
        Boolean b = (Boolean) settings.get("ajax_enabled");
        return (b == null) ? false : b.booleanValue();
    }

    public void setAjaxDebugEnabled(boolean b) {
        settings.put("ajax_enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isValidIP(String ip) {
        // The application's debuggingipaddresses list wins whenever it is set; otherwise the
        // administrator iplist decides. A null ip makes the app check return false rather than
        // null, so a null ip is rejected here before the administrator list is consulted.
        Boolean ipPresentInAppSetting = isValidIPInAppSetting(ip);
        if(ipPresentInAppSetting != null){
            return ipPresentInAppSetting;
        }
        // With no list map loaded, every address is allowed.
        if (iplist == null) {
            return true;
        }
        if (ip == null) {
            return false;
        }
        String list = (String) iplist.get("iplist");
        if (list == null || list.length() <= 0) {
            return true;
        }
        return (CFPage.ListFindNoCase(list, ip) != 0);
    }

    /**
     * Looks for debuggingipaddresses in the application settings.
     * 
     * @param ip
     * @return If ip is null, then false.
     *         If debuggingipaddresses is not set for application, then null.
     *         If debuggingipaddresses is set as blank, then true.
     *         If ip address is present in the list, then true else false.
     */
    public Boolean isValidIPInAppSetting(String ip) {
        // Cast to String, so the setting is expected to hold a comma list; it is fetched before
        // the ip null check runs.
        String ipListInAppSetting = (String)AppHelper.getApplicationSetting("debuggingipaddresses");
        if(ip == null)
            return false;

        // null here means the application did not set the list, which tells isValidIP to fall back
        // to the administrator list.
        if(ipListInAppSetting == null){
            return null;
        }

        // A list set but empty allows every address.
        if (ipListInAppSetting.length() == 0) {
            return true;
        }

        if (ipListInAppSetting.length() > 0 ) {
            return (CFPage.ListFindNoCase(ipListInAppSetting,  ip) != 0);
        }
        return false;
    }

    public Map getIplist() {
        return iplist;
    }

    public String getDebugTemplate() {
        return (String) settings.get("debug_template");
    }
    
    public String getXMLTemplate() {
        return (String) settings.get("xml_template");
    }

    public void load() throws ServiceException {
        Vector v = null;
        try {
            // Slots are read by position: 0 settings, 1 iplist, 2 line-debugger settings, 3
            // remote-inspection settings; a file with only two or three slots leaves the later
            // fields null.
            v = (Vector) deserialize(file);
            settings = (ConfigMap) v.elementAt(0);
            iplist = (ConfigMap) v.elementAt(1);
            if (v.size() > 2) {
                lineDebugSettings = (ConfigMap) v.elementAt(2);
            }
            if (v.size() > 3) {
                remoteInspectionSettings =(ConfigMap) v.elementAt(3);
            }
            remoteInspectionConfig = RemoteInspectionConfig.getInstance();
            // Without a stored slot 3, the singleton's current settings are adopted so the field
            // holds a map for the listener registration below.
            if(remoteInspectionSettings == null){
                remoteInspectionSettings = remoteInspectionConfig.getRemoteInspectionSettings();
            }
            // Push the loaded settings to the remote inspection config
            remoteInspectionConfig.setRemoteInspectionSettings(remoteInspectionSettings);
            // lineDebugSettings may still be null here when the file had no slot 2.
            LineDebuggerConfig.getInstance().setDebuggingSettings(lineDebugSettings);
         } catch (Exception ex) {
            // Any read or cast failure is printed and rethrown as ServiceException, and the steps
            // after the try do not run.
            ex.printStackTrace();
            throw new ServiceException(ex);
        }

        // A missing or non-Boolean "enabled" entry means debugging is disabled.
        Object o = settings.get("enabled");
        if (o != null && o instanceof Boolean) {
            enable = ((Boolean) o).booleanValue();
        } else {
            enable = false;
        }

        // These defaults make isTimerEnabled and isFlashFormCompileErrorsEnabled find their keys
        // after load.
        if( !getSettings().containsKey("TIMER")) {
            settings.put("TIMER", new Boolean(false));
        }
        if( !getSettings().containsKey("FLASHFORMCOMPILEERRORS")) {
            settings.put("FLASHFORMCOMPILEERRORS", new Boolean(false));
        }
        
        // Binds each map to this service under a name that matches the prefixes of the entries in
        // getResourceBundle.
        settings.init(this, "settings");
        iplist.init(this, "iplist");

        // This service becomes the change listener for all three maps.
        settings.setConfigMapListener(this);
        iplist.setConfigMapListener(this);
        remoteInspectionSettings.setConfigMapListener(this);
    }

    public void storeRemoteInspectionUI() throws ServiceException
    {
        // Takes the singleton's current map, which may be a different object from the one loaded,
        // so the listener is attached again before persisting.
        remoteInspectionSettings = remoteInspectionConfig.getRemoteInspectionSettings();
        remoteInspectionSettings.setConfigMapListener(this);
        store();
    }
    
    public void store() throws ServiceException {
        // Slot order must match what load reads by index: settings, iplist, then the line-debugger
        // and remote-inspection maps when present.
        Vector v = new Vector();
        v.addElement(settings);
        v.addElement(iplist);
        // Line-debugger settings are refreshed from their singleton rather than taken from the
        // field, so changes made there are persisted and the field is updated.
        lineDebugSettings = LineDebuggerConfig.getInstance().getDebuggingSettings();
        if(lineDebugSettings != null)
            v.addElement(lineDebugSettings);
        if(remoteInspectionSettings != null)
        {
            v.addElement(remoteInspectionSettings);
            // Push the stored settings to the remote inspection config again
            remoteInspectionConfig.setRemoteInspectionSettings(remoteInspectionSettings);
        }
        // Writes the whole Vector over the settings file in one call.
        serialize(v, file);
    }

    public void reset(int type) {
        Debugger d = null;
        // Starts a fresh debugging context for this thread; any type other than AMF_DEBUGGER gets
        // a CFML debugger.
        switch (type) {
            case CFML_DEBUGGER:
                d = new CFMLDebugger();
                break;
            case AMF_DEBUGGER:
                d = new AMFDebugger();
                break;
            default:
                d = new CFMLDebugger();
        }

        debugger.set(d);

        // Show-debug is forced on and the start time is zeroed, so the next getDebugger call
        // stamps a new start.
        showDebug.set(Boolean.TRUE);

        this.debuggerStartTime = 0;
    }

    public void reset() {
        // Clears this thread's state: getDebugger then returns null and getShowdebug returns true.
        debugger.set(null);
        showDebug.set(null);
    }

    public Map getResourceBundle() {
        // Built once on the first call and reused afterwards. The keys, types and formats strings
        // are parallel comma lists matched by position; for example the 27th key
        // template_highlight_minimum pairs with java.lang.Number and NumberFormatter, and the
        // 30th, robust_enabled, with java.lang.Boolean and BooleanFormatter.
        if (rb == null) {
            rb = new HashMap();
            rb.put("settings.keys", "ajax_enabled,enabled,general,lockwarning,lockrelease,lockacquire,lockcreate,executiontime,template,database,sqlquery,objectquery,storedprocedure,variables,trace,exception,http,applicationvar,cgivar,clientvar,cookievar,formvar,requestvar,servervar,sessionvar,urlvar,template_highlight_minimum,debug_template,xml_template,robust_enabled,template_mode,timer,flashFormCompileErrors");
            rb.put("settings.types", "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Number,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.Boolean");
            rb.put("settings.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
            // The iplist map has one String key, the same one isValidIP reads.
            rb.put("iplist.keys", "iplist");
            rb.put("iplist.types", "java.lang.String");
            rb.put("iplist.formats", "coldfusion.server.StringFormatter");
        }
        return rb;
    }
    
    public boolean isLineDebuggerEnabled()
    {
        // Line-debugger state lives in the LineDebuggerConfig singleton rather than in this
        // service.
        return LineDebuggerConfig.getInstance().isLineDebuggerEnabled();
    }
    
    public boolean isRemoteInspectionEnabled()
    {
        return remoteInspectionConfig.isRemoteInspectionEnabled();
    }

    public boolean isAdvanceSettingsEnabled()
    {
        return remoteInspectionConfig.isAdvanceSettingsEnabled();
    }
    
    public void setLineDebuggerEnabled(boolean enable) throws ServiceException
    {
        try
        {
            // Any failure from the line-debugger config is rethrown as ServiceException, as in the
            // other line-debugger methods below.
            LineDebuggerConfig.getInstance().setLineDebuggerEnabled(enable);
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void setRemoteInspectionEnabled(boolean enable)
    {
        // Disabling also stops the weinre server; a failure to stop is only printed, so the
        // disable already applied is not undone.
        remoteInspectionConfig.setRemoteInspectionEnabled(enable);
        // When disabling remote inspection, stop the weinre server
        if(!enable){
            try {
                remoteInspectionConfig.stopWeinreServer();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    public void enableWeinreAdvanceSettings(boolean enable)
    {
        remoteInspectionConfig.enableWeinreAdvanceSettings(enable);
    }
    
    public void setWeinreServerlocation(String weinreServerLoc)
    {
        remoteInspectionConfig.setWeinreServerLocation(weinreServerLoc);
    }
    
    @Override
    public int getLineDebuggerPort() throws ServiceException
    {
        try
        {
            return LineDebuggerConfig.getInstance().getDebuggerPort();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public String getWeinreServerUrl()
    {
        return remoteInspectionConfig.getWeinreServerLocation();
    }
    
    public void setLineDebuggerPort(int portNum) throws ServiceException
    {
        try
        {
            LineDebuggerConfig.getInstance().setDebuggerPort(portNum);
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    @Override
    public int getMaxDebuggingSessions()
    {
        return LineDebuggerConfig.getInstance().getMaxDebuggingSessions();
    }

    @Override
    public void setMaxDebuggingSessions(int maxSessions)
    {
        LineDebuggerConfig.getInstance().setMaxDebuggingSessions(maxSessions);
    }

    @Override
    public void stopLineDebugger()
    {
        LineDebuggerConfig.getInstance().stopLineDebugger();
    }
    
    public boolean isLineDebuggerRunning()
    {
        return LineDebuggerConfig.getInstance().isLineDebuggerRunning();
    }
    
    @Override    
    public void startDebugger() throws ServiceException
    {
        try
        {
          LineDebuggerConfig.getInstance().startDebugger();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void startWeinreServer() throws ServiceException {
        try
        {
            // The weinre start, stop and restart methods wrap any exception, checked or not, in
            // ServiceException.
            remoteInspectionConfig.startWeinreServer();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void startWeinreServerOnFreePort() throws ServiceException {
        try
        {
            remoteInspectionConfig.startWeinreServerOnFreePort();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void restartWeinreServerOnFreePort() throws ServiceException {
        try
        {
            remoteInspectionConfig.restartWeinreServerOnFreePort();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void stopWeinreServer() throws ServiceException {
        try
        {
            remoteInspectionConfig.stopWeinreServer();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    public void restartWeinreServer() throws ServiceException {
        try
        {
            remoteInspectionConfig.restartWeinreServer();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }
    
    @Override
    public void restartDebugger() throws ServiceException
    {
        try
        {
            LineDebuggerConfig.getInstance().restartDebugger();
        } catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }
    
    public Map getLineDebugSettings()
    {
        return lineDebugSettings;
    }
    
    @Override
    public Map getRemoteInspectionSettings()
    {
        return remoteInspectionSettings;
    }

    public Boolean isLocalWeinreServerAvailable()
    {
       return remoteInspectionConfig.isLocalWeinreServerInstalled();
    }

    public Boolean isWeinreServerRunning() throws ServiceException {
        return remoteInspectionConfig.isWeinreServerRunning();
    }

    public String getLocalInspectionURL() {
        return remoteInspectionConfig.getLocalInspectionURL();
    }

    public Array getAllLocalIpAddresses() {
        return remoteInspectionConfig.getAllLocalIpAddresses();
    }

    public void setWeinreServerType(String serverType) {
        remoteInspectionConfig.setWeinreServerType(serverType);
    }


    public String getWeinreServerType() {
        return remoteInspectionConfig.getWeinreServerType();
    }

    public String getLocalWeinreIpAddress() {
        return remoteInspectionConfig.getLocalWeinreIpAddress();
    }

    public void setLocalWeinreIpAddress(String ipAddress) {
        remoteInspectionConfig.setLocalWeinreIpAddress(ipAddress);
    }

    public String getLocalWeinrePort() {
        return remoteInspectionConfig.getLocalWeinrePort();
    }

    public void setLocalWeinrePort(String port) {
        remoteInspectionConfig.setLocalWeinrePort(port);

    }

    public String getLocalWeinreServerDeathTimeOut() {
        return remoteInspectionConfig.getLocalWeinreServerDeathTimeOut();

    }

    public void setLocalWeinreServerDeathTimeOut(String deathTimeout) {
        remoteInspectionConfig.setLocalWeinreServerDeathTimeOut(deathTimeout);

    }

    public void setLocalWeinreServerReadTimeOut(String readTimeOut) {
        remoteInspectionConfig.setLocalWeinreServerReadTimeOut(readTimeOut);
    }

    public String getLocalWeinreServerReadTimeOut() {
        return remoteInspectionConfig.getLocalWeinreServerReadTimeOut();
    }

    @Override
    public String getDebugJettyServerIpForFile(String fileName) {
        // Returns the IP of the first session whose files include fileName, or "" when none does;
        // HashMap iteration order is unspecified, so if several sessions hold the file, which IP
        // comes back is not fixed.
        synchronized (this.listOfBuilderSessions)
        {
            for(CFBuilderSession session : this.listOfBuilderSessions.values())
            {
                if(session.isFileinThisSession(fileName))
                {
                    return session.getIp();
                }
            }
        }
        return "";
    }


    @Override
    public void addCFBuilderSession(String ip, CFBuilderSession session) {
        synchronized (this.listOfBuilderSessions) {
            // The session's timer is started before it is stored; adding again with the same ip
            // replaces the mapped session.
            session.initializeTimer();
            this.listOfBuilderSessions.put(ip, session);
        }
    }

    @Override
    public void removeCFBuilderSession(String ip) {
        synchronized (this.listOfBuilderSessions) {
            // The timer is shut down before removal; an ip that is not in the map leaves it
            // unchanged.
            CFBuilderSession session = this.listOfBuilderSessions.get(ip);
            if(session != null)
                session.shutDownTimer();
            this.listOfBuilderSessions.remove(ip);
        }
    }

    @Override
    public boolean isPresentinListOfFilesForDebug(String fileName) {

        // Same search as getDebugJettyServerIpForFile, reporting only whether any session holds
        // the file.
        synchronized (this.listOfBuilderSessions)
        {
            for(CFBuilderSession session : this.listOfBuilderSessions.values())
            {
                if(session.isFileinThisSession(fileName))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public HashMap<String, CFBuilderSession> getAllCFBuilderSessions() {
        // Returns the live map, not a copy, so later add and remove calls are visible through it.
        synchronized (this.listOfBuilderSessions) {
            return this.listOfBuilderSessions;
        }
    }

}
