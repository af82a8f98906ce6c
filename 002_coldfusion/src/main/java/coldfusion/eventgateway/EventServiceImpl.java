/*
 * Runs the event gateway service. It loads gateway types, gateway instances and global settings
 * from a serialized configuration file into static maps, creates gateway objects by reflection,
 * starts and stops them, and keeps per-gateway event counters. load fills the shared state through
 * setSettings. start then initializes the request dispatcher and handler and tries to start each
 * instance whose mode is AUTO, each on its own GatewayStarter thread guarded by a timeout task.
 * The registration and removal methods edit each lookup map together with its backing vector, so
 * that store can serialize the result. Most state is static and is shared by every object of this
 * class.
 */
package coldfusion.eventgateway;

import coldfusion.log.LogService;
import coldfusion.runtime.CFPage;
import coldfusion.server.ConfigMap;
import coldfusion.server.EventGatewayService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.SignedJarVerifier;
import coldfusion.util.URLDecoder;

import com.bravirel.jbuddy.IClientFactory;
import com.bravirel.jbuddy.IGateway;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.smpp.smscsim.Simulator;

/**
 * Service Object for the EventService
 */
public class EventServiceImpl extends ServiceBase implements EventGatewayService {
    /**
     * Configuration file that load deserializes and store writes back; the constructor also
     * registers it as the watch file.
     */
    private File _configFile = null;
    /**
     * Logger for the coldfusion.event log. It is static, so each constructor call replaces it for
     * all callers, and several methods null-check it before logging.
     */
    private static coldfusion.log.Logger eventLog = null;
    /**
     * True only when GLOBAL holds Boolean true under ENABLEEVENTGATEWAYSERVICE. It is set by
     * setSettings and cleared by stop, and the gateway start, stop, restart and allocation methods
     * return early while it is false.
     */
    private static boolean bEventService = false;
    /**
     * Root configuration map. Its GATEWAYS, GLOBAL and INSTANCES entries feed the three fields
     * below.
     */
    private static ConfigMap settings;

    /**
     * Gateway type ConfigMaps from the GATEWAYS entry. It holds the same objects as
     * gatewayType_map, and the two are always edited together so the serialized list matches the
     * lookup map.
     */
    private static Vector gateways;
    /**
     * Gateway instance ConfigMaps from the INSTANCES entry, mirrored by instance_map keyed on
     * GATEWAYID.
     */
    private static Vector instances;
    /**
     * GLOBAL settings map. The setters write their clamped values back into it so that store
     * persists them.
     */
    private static ConfigMap global;

    /**
     * Shared dispatcher, sized by startEventBackendHandlers from threadpoolsize and maxqueuesize
     * and stopped by stop.
     */
    private static EventRequestDispatcher reqDispatcher = new EventRequestDispatcher();
    private static EventRequestHandler eventReqHandler = new EventRequestHandler();

    /**
     * Dispatcher pool size. It keeps the default of 5 when GLOBAL has no THREADPOOLSIZE, and is
     * then capped by the edition limits in setSettings and setThreadpoolsize.
     */
    private static int threadpoolsize = 5;
    /**
     * Pool size cap applied when the license service reports a developer edition.
     */
    private static int devloperThreadLimit = 1;
    /**
     * Pool size cap applied when the license service reports a standard edition; the queue size
     * has no standard-edition cap.
     */
    private static int standardThreadLimit = 1;

    /**
     * Dispatcher queue size. It keeps the default of 25000 when GLOBAL has no MAXQUEUESIZE and is
     * capped only for the developer edition.
     */
    private static int maxqueuesize = 25000;
    private static int devloperQueueLimit = 10;

    /**
     * Encoded value read from GLOBAL's JIGID entry, or null when absent. initializeJBuddyIMGateway
     * URL-decodes and decrypts it.
     */
    private static String jigid = null;
    /**
     * Becomes true only after the IM client library accepts the decrypted value.
     */
    private static boolean bJigid = false;
    /**
     * Checksum passed with the CA certificate file to SignedJarVerifier.getTrustedCA.
     */
    private static final long cert_checksum = 1445857997L;
    /**
     * Subject name that the IM library's jar signature must match in selfIntegrityChecking.
     */
    private static final String trustedSubject = "Zion Software, LLC";

    /**
     * Edition flags set by setSettings from the license service and consulted later by
     * setThreadpoolsize and setMaxqueuesize.
     */
    private static boolean bDeveloperEdition = false;
    private static boolean bStandardEdition = false;

    /**
     * Gateway type ConfigMaps keyed by TYPE.
     */
    private static FastHashtable gatewayType_map = new FastHashtable();
    /**
     * Gateway instance ConfigMaps keyed by GATEWAYID, including instances that were never started.
     */
    private static FastHashtable instance_map = new FastHashtable();
    /**
     * GatewayInfo entries keyed by gateway ID, holding only gateways that were allocated. Entries
     * stay after a gateway stops and are dropped only by removeGateway.
     */
    private static FastHashtable gwinfo_map = new FastHashtable();

    /**
     * Placeholder in stored paths. Everything from the placeholder onward is appended to rootdir,
     * so "{cf.rootdir}/gateway/x.cfc" with rootdir "/opt/cf" becomes "/opt/cf/gateway/x.cfc"; any
     * text before the placeholder is dropped.
     */
    private final String rootDirPattern = "{cf.rootdir}";
    /**
     * Number of characters skipped past indexOf(rootDirPattern) when the rest of the path is
     * taken; 12 for the placeholder above.
     */
    private final int rootDirLen = rootDirPattern.length();
    private String rootdir = null;

    /**
     * Service status code. The constructor sets 16; start sets 2, then 4 on success or 16 when the
     * service is disabled or fails; stop sets 8 while stopping and 16 at the end.
     */
    private int status = 1;
    /**
     * SMS test simulator, created lazily by startSMSTestServer and reused on later starts.
     */
    private Simulator smsTestServer = null;
    /**
     * Users file that the simulator reads from rootdir/lib.
     */
    private static final String USERSFILE = "sms-test-users.txt";

    /**
     * Key passed to CFPage.Decrypt when the stored JIGID value is turned into the key for the IM
     * library.
     */
    private static final String decryptKey = "[B@cbf92";
    /**
     * Per-object guard, so that initializeJBuddyIMGateway completes its work at most once on each
     * object.
     */
    private boolean jbuddyIMGatewayInitialized;

    /**
     * Only records the file and root directory and fetches the logger; the configuration is read
     * later, by load.
     */
    public EventServiceImpl(File f, String rd) {
        _configFile = f;
        rootdir = rd;
        status = 16;
        eventLog = ServiceFactory.getLoggingService().getLogger("coldfusion.event");
        setWatchFile(_configFile);
    }

    /**
     * Backend handlers are initialized before any gateway is started, so the dispatcher and the
     * handler already have their pool, queue and CFC path state when gateways begin delivering
     * events. Any failure is logged at debug level, leaves the status at 16 and is rethrown as a
     * ServiceException.
     */
    public void start() throws ServiceException {
        status = 2;
        try {
            super.start();
            // bEventService reflects the configuration last applied by setSettings.
            if (bEventService) {
                startEventBackendHandlers();
                startEventGateways();
                setEnableWatch(true);
                // File watching is turned on only after gateways are started, and only when the
                // service is enabled.
                registerWithWatchService();
                status = 4;
            } else {
                eventLog.info(RB.getString(this, "EventService.Disabled"));
                status = 16;
            }
        } catch (Throwable ex) {
            if (eventLog != null) {
            	eventLog.debug(ex);
            }            
            status = 16;
            throw new ServiceException(ex);
        }
    }

    /**
     * Each allocated gateway is stopped while bEventService is still true, because
     * stopEventGateway returns early once the flag is false; clearing the flag first would leave
     * every gateway running.
     */
    public void stop() throws ServiceException {
        status = 8;
        if (bEventService) {
            Enumeration e = gwinfo_map.keys();
            eventLog.info(RB.getString(this, "EventService.StoppingGateways"));
            while (e.hasMoreElements()) {
                GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(e.nextElement());
                stopEventGateway(gwInfo.getGw().getGatewayID());
            }
            // After the gateways stop, watching ends and the dispatcher shuts down. The gwinfo_map
            // entries are kept.
            unregisterWithWatchService();
            bEventService = false;
            reqDispatcher.stop();
        }
        status = 16;
    }

    /**
     * Deserializes the file, lets setSettings fill the static fields, and rewrites the file at
     * once if the license caps changed a value. Every error is wrapped in a ServiceException.
     */
    public void load() throws ServiceException {
        try {
            settings = (ConfigMap) deserialize(_configFile);
            settings.init(this, "configuration");
            if (setSettings(settings)) {
                store();
            }
            settings.setConfigMapListener(this);
            // global is assigned inside setSettings, so this listener can only be attached after
            // that call.
            global.setConfigMapListener(this);
        } catch (Throwable ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Runs setSettings again before writing, so the static fields, lookup maps and license caps
     * match the map being saved.
     */
    public void store() throws ServiceException {
        setSettings(settings);
        serialize(settings, _configFile);
        settings.setUnchanged();
    }

    public EventRequestHandler getEventRequestHandler() {
        return eventReqHandler;
    }

    public EventRequestDispatcher getEventRequestDispatcher() {
        return reqDispatcher;
    }

    /**
     * Each call wraps the shared event logger in a new Logger.
     */
    public Logger getLogger() {
        return new Logger(eventLog);
    }

    /**
     * Wraps the logging service's user log of the given name, so callers can write to a log of
     * their own.
     */
    public Logger getLogger(String logfile) {
        LogService logService = (LogService) ServiceFactory.getLoggingService();
        return new Logger(logService.getUserLog(logfile));
    }

    public int getStatus() {
        return status;
    }

    public Map getSettings() {
        return settings;
    }

    /**
     * Returns the shared instances vector itself, so callers see later registrations and removals.
     */
    public Vector getGateways() {
        return instances;
    }

    public Map getGatewayInfo(String gwID) {
        return (Map) instance_map.get(gwID);
    }

    public Vector getGatewayTypes() {
        return gateways;
    }

    public Map getGatewayTypeInfo(String type) {
        return (Map) gatewayType_map.get(type);
    }

    public Map getGlobals() {
        return global;
    }

    /**
     * Persists the flag in GLOBAL first, then stops or starts the service. start relies on the
     * bEventService field rather than on this map entry.
     */
    public synchronized void setEnable(boolean bEnable) throws ServiceException {
        global.put("ENABLEEVENTGATEWAYSERVICE", bEnable ? Boolean.TRUE : Boolean.FALSE);
        if (!bEnable) {
            stop();
        } else {
            start();
        }
    }

    /**
     * Clamps before storing. For example, a request for 8 threads becomes 1 on a developer or
     * standard edition, and that 1 is written to THREADPOOLSIZE.
     */
    public synchronized void setThreadpoolsize(int size) {
        if (bDeveloperEdition && size > devloperThreadLimit) {
            size = devloperThreadLimit;
        }
        if (bStandardEdition && size > standardThreadLimit) {
            size = standardThreadLimit;
        }
        threadpoolsize = size;
        global.put("THREADPOOLSIZE", new Integer(threadpoolsize));
    }

    /**
     * Only the developer edition caps the queue size. For example, 100 becomes 10 there, and other
     * editions keep 100.
     */
    public synchronized void setMaxqueuesize(int size) {
        if (bDeveloperEdition && size > devloperQueueLimit) {
            size = devloperQueueLimit;
        }
        maxqueuesize = size;
        global.put("MAXQUEUESIZE", new Integer(maxqueuesize));
    }

    /**
     * Returns silently while the service is disabled and throws for an unknown ID. An instance in
     * DISABLED mode is skipped without error. Otherwise the gateway object is created, recorded,
     * given its CFC listeners and started on a separate thread, so this call does not wait for the
     * gateway's start to finish.
     */
    public void startEventGateway(String gwID) throws ServiceRuntimeException {
        if (!bEventService) {
            return;
        }
        ConfigMap instance = (ConfigMap) instance_map.get(gwID);
        if (instance == null) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));
        }
        String mode = (String) instance.get("MODE");
        String type = (String) instance.get("TYPE");
        ConfigMap gateway = (ConfigMap) gatewayType_map.get(type);
        // Timeout and kill policy come from the instance's gateway type, not from the instance.
        int starttimeout = ((Number) gateway.get("STARTTIMEOUT")).intValue();
        boolean bKillOnTimeOut = ((Boolean) gateway.get("KILLONTIMEOUT")).booleanValue();

        if (mode.equalsIgnoreCase("DISABLED") == false) {
            try {
                Gateway gw = allocateEventGateway(gwID);
                if (gw != null) {
                    // The GatewayInfo is registered before the start thread runs, so status
                    // queries, counters and stop can find the gateway while it is still starting.
                    GatewayInfo gwInfo = new GatewayInfo(gw, type);
                    gwinfo_map.put(gwID, gwInfo);
                    configureListeners(gwID, gw);
                    GatewayStarter gs = new GatewayStarter(gw, starttimeout, bKillOnTimeOut);
                    gs.start();
                }
            } catch (Exception ex) {
                // Errors are logged and rethrown. A ServiceRuntimeException passes through
                // unchanged, and anything else is wrapped in one.
                eventLog.error(ex);
                if (ex instanceof ServiceRuntimeException) {
                    throw (ServiceRuntimeException) ex;
                } else {
                    throw new ServiceRuntimeException(ex);
                }
            }
        }
    }

    /**
     * Does nothing for a disabled service or a gateway that was never allocated. Errors from the
     * gateway's own stop are only logged, and the gwinfo_map entry is kept, so the gateway can be
     * queried or restarted later.
     */
    public void stopEventGateway(String gwID) {
        if (!bEventService) {
            return;
        }
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        Gateway gw = gwInfo.getGw();
        eventLog.info(RB.getString(this, "EventService.StoppingGW", gw.getGatewayID(), gw.getClass().getName()));
        try {
            gw.stop();
        } catch (Exception e) {
            eventLog.error(e);
        }
    }

    /**
     * Same lookup rules as stopEventGateway. restart is delegated to the gateway, and its errors
     * are only logged.
     */
    public void restartEventGateway(String gwID) {
        if (!bEventService) {
            return;
        }
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        Gateway gw = gwInfo.getGw();
        eventLog.info(RB.getString(this, "EventService.RestartingGW", gw.getGatewayID(), gw.getClass().getName()));
        try {
            gw.restart();
        } catch (Exception e) {
            eventLog.error(e);
        }
    }

    /**
     * Returns 4 both when the service is disabled and when no gateway was allocated for the ID;
     * otherwise it returns the gateway's own status code.
     */
    public int getEventGatewayStatus(String gwID) {
        if (!bEventService) {
            return 4;
        } else {
            Gateway gw = getGateway(gwID);
            if (gw != null) {
                return gw.getStatus();
            }
            return 4;
        }
    }

    public Gateway getGateway(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return null;
        } else {
            return gwInfo.getGw();
        }
    }

    /**
     * The counter methods are synchronized on this service so that increments from concurrent
     * event threads are not lost. An unknown ID makes the updates no-ops and the getters return 0.
     */
    public synchronized void incrementEventsIn(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        gwInfo.incount++;
    }

    public synchronized long getEventsIn(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return 0;
        }
        return gwInfo.incount;
    }

    public synchronized void resetEventsIn(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        gwInfo.incount = 0;
    }

    public synchronized void incrementEventsOut(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        gwInfo.outcount++;
    }

    public synchronized long getEventsOut(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return 0;
        }
        return gwInfo.outcount;
    }

    public synchronized void resetEventsOut(String gwID) {
        GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwInfo == null) {
            return;
        }
        gwInfo.outcount = 0;
    }

    public synchronized GatewayInfo getGatewayStats(String gwID) {
        return (GatewayInfo) gwinfo_map.get(gwID);
    }

    /**
     * Only the stored MODE changes; a running gateway is not started or stopped. An unknown ID is
     * ignored, but the configuration is still flagged as modified.
     */
    public synchronized void updateGatewayMode(String gwID, String startup) {
        // Validate startup mode
        String mode = startup.toUpperCase();
        // The mode is accepted in any case and stored upper-cased; for example "manual" is stored
        // as "MANUAL".
        if (mode.equals("AUTO") == false && mode.equals("MANUAL") == false && mode.equals("DISABLED") == false) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.BadMode", startup));
        }

        Object entry = instance_map.get(gwID);
        if (entry != null) {
            ConfigMap gw = (ConfigMap) entry;
            gw.put("MODE", mode);
        }
        mapModified();
    }

    /**
     * The class is verified before anything changes, so a bad class name leaves the maps
     * untouched. Re-registering a type replaces its entry in both the map and the vector, but
     * running instances keep the gateway objects they already have.
     */
    public synchronized void registerGatewayType(String typeName, String description, String javaClass, int timeout, boolean kill)
            throws ServiceRuntimeException {
        verifyClass(javaClass);

        Object entry = gatewayType_map.get(typeName);
        // The old entry is found by identity in the vector, which is why it must be taken from the
        // map before it is removed.
        if (entry != null) {
            // just remove and re-add
            gatewayType_map.remove(typeName);
            gateways.remove(entry);
        }

        ConfigMap gw = new ConfigMap();
        gw.put("TYPE", typeName);
        gw.put("DESCRIPTION", description);
        gw.put("CLASS", javaClass);
        gw.put("STARTTIMEOUT", new Integer(timeout));
        gw.put("KILLONTIMEOUT", Boolean.valueOf(kill));

        gatewayType_map.put(typeName, gw);
        gateways.add(gw);
        mapModified();
    }

    /**
     * Validates the mode and every CFC path before touching any state, so a bad path leaves the
     * previous registration in place. cfcpaths must not be null, and an empty array registers a
     * gateway with no listeners. The gateway is registered only; startEventGateway must be called
     * to run it.
     */
    public synchronized void registerGateway(String gwID, String type, String config, String[] cfcpaths, String startup)
            throws ServiceRuntimeException {
        // validate the startup mode
        String mode = startup.toUpperCase();
        if (mode.equals("AUTO") == false && mode.equals("MANUAL") == false && mode.equals("DISABLED") == false) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.BadMode", startup));
        }

        // validate the cfc paths
        File f;
        String path;
        Vector cfcs = new Vector(cfcpaths.length);
        for (int i = 0; i < cfcpaths.length; i++) {
            path = cfcpaths[i];
            // The original string, still containing the root-dir placeholder, is what gets stored;
            // only the existence check uses the expanded path.
            cfcs.add(path);

            if (path.indexOf(rootDirPattern) != -1) {
                path = rootdir + path.substring(path.indexOf(rootDirPattern) + rootDirLen);
            }
            f = new File(path);
            // A missing file or a directory both fail, and the error message shows the expanded
            // path.
            if (!f.exists() || !f.isFile()) {
                throw new ServiceRuntimeException(RB.getString(this, "EventService.missingCFC", path));
            }
        }

        // An existing registration with this ID is removed first, which also stops it if it is
        // running, so a re-registration never leaves two entries.
        Object entry = instance_map.get(gwID);
        if (entry != null) {
            removeGateway(gwID);
        }

        ConfigMap gw = new ConfigMap();
        gw.put("GATEWAYID", gwID);
        gw.put("TYPE", type);
        gw.put("CONFIGURATIONPATH", config);
        gw.put("CFCPATHS", cfcs);
        gw.put("MODE", mode);

        instance_map.put(gwID, gw);
        instances.add(gw);
        mapModified();
    }

    /**
     * Throws for an unknown type. Otherwise every instance of the type is removed, each stopped
     * first if it is running, before the type itself is removed from the map and the vector.
     */
    public synchronized void removeGatewayType(String type) throws ServiceRuntimeException {
        ConfigMap typeInfo = (ConfigMap) gatewayType_map.get(type);
        if (typeInfo == null) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownType", type));
        }
        // remove any gateways of this type
        ConfigMap configMap;
        Enumeration e = instance_map.elements();
        while (e.hasMoreElements()) {
            configMap = (ConfigMap) e.nextElement();
            if (type.equals(configMap.get("TYPE"))) {
                removeGateway((String) configMap.get("GATEWAYID"));
            }
        }
        gatewayType_map.remove(type);
        gateways.remove(typeInfo);
        mapModified();
    }

    /**
     * Throws for an unknown ID. A gateway is stopped first only when it reports status 2. Its
     * config, GatewayInfo and CFC paths are then dropped from every structure, so its event
     * counters are lost.
     */
    public synchronized void removeGateway(String gwID) throws ServiceRuntimeException {
        Map gwConfig = (Map) instance_map.get(gwID);
        if (gwConfig == null) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));
        }

        // if the gateway is running, stop it
        GatewayInfo gwinfo = (GatewayInfo) gwinfo_map.get(gwID);
        if (gwinfo != null) {
            if (gwinfo.getGw().getStatus() == 2) {
                stopEventGateway(gwID);
            }
        }

        instance_map.remove(gwID);
        instances.remove(gwConfig);
        gwinfo_map.remove(gwID);
        eventReqHandler.removeCFCPaths(gwID);
        mapModified();
    }

    public String[] getGatewayCFCListeners(String gwID) {
        return eventReqHandler.getCFCPaths(gwID);
    }

    /**
     * Unlike the registration methods, this needs an allocated gateway; an instance that was
     * registered but never started throws as unknown. The caller's array is rewritten in place
     * with canonical paths wherever the root-dir placeholder appears.
     */
    public synchronized void setCFCListeners(String gwID, String[] listeners) {
        Gateway gateway = getGateway(gwID);
        if (gateway == null) { // getting the Gateway also validates gwID
            throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));
        }
        String cfcPath;
        // The copy is taken before the loop rewrites the array, so the stored CFCPATHS keep the
        // placeholder form while the gateway and the handler get the expanded paths.
        Vector cfcs = new Vector(Arrays.asList(listeners));
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i].indexOf(rootDirPattern) != -1) {
                cfcPath = rootdir + listeners[i].substring(listeners[i].indexOf(rootDirPattern) + rootDirLen);
                try {
                    listeners[i] = new File(cfcPath).getCanonicalPath();
                } catch (IOException ex) {
                    eventLog.error(ex);
                    throw new ServiceRuntimeException(ex);
                }
            }
        }
        // The gateway and the request handler receive the same array, so the listeners a gateway
        // calls match the paths the handler holds for that ID.
        gateway.setCFCListeners(listeners);
        eventReqHandler.setCFCPaths(gwID, listeners);
        ConfigMap gwCfg = (ConfigMap) instance_map.get(gwID);
        gwCfg.put("CFCPATHS", cfcs);
        mapModified();
    }

    /**
     * Runs privileged so that the simulator can open its port and read files under a security
     * manager. If start fails with an IOException, the simulator is stopped, any error from that
     * stop is ignored, and the failure is rethrown as a ServiceRuntimeException.
     */
    public void startSMSTestServer(final int port) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (smsTestServer == null) {
                    smsTestServer = new Simulator();
                }
                // The users file is rootdir/lib/sms-test-users.txt, and the simulator's logs go to
                // the logging service's log directory.
                String usersfile = rootdir + File.separatorChar + "lib" + File.separatorChar + USERSFILE;
                String logdir = ((LogService) ServiceFactory.getLoggingService()).getLogDirectory()
                        + File.separatorChar;
                try {
                    smsTestServer.start(port, usersfile, logdir);
                } catch (IOException e) {
                    try {
                        smsTestServer.stop();
                    } catch (IOException e1) {
                    }
                    throw new ServiceRuntimeException(RB.getString(this, "EventService.cantstartSMStest"), e);
                }
                return null;
            }
        });
        eventLog.info(RB.getString(this, "EventService.StartedSMStest"));
    }

    /**
     * Does nothing when no simulator has been created. The simulator object is kept after
     * stopping, so a later start reuses it.
     */
    public void stopSMSTestServer() {
        if (smsTestServer != null) {
            try {
                smsTestServer.stop();
            } catch (IOException e) {
                throw new ServiceRuntimeException(RB.getString(this, "EventService.cantstopSMStest"), e);
            }
            eventLog.info(RB.getString(this, "EventService.StoppedSMStest"));
        }
    }

    public boolean isSMSTestRunning() {
        return smsTestServer != null && smsTestServer.isRunning();
    }

    /**
     * Expands root-dir placeholders in the stored CFC paths to canonical paths, then gives the
     * same array to the gateway and to the request handler. For example, "{cf.rootdir}/x.cfc"
     * becomes the canonical form of rootdir + "/x.cfc".
     */
    private void configureListeners(String gwID, Gateway gw) throws Exception {
        ConfigMap instance = (ConfigMap) instance_map.get(gwID);
        Vector cfc = (Vector) instance.get("CFCPATHS");
        String[] cfc_paths = new String[cfc.size()];
        String cfcPath;

        for (int i = 0; i < cfc.size(); i++) {
            cfc_paths[i] = (String) cfc.elementAt(i);
            if (cfc_paths[i].indexOf(rootDirPattern) != -1) {
                cfcPath = rootdir + cfc_paths[i].substring(cfc_paths[i].indexOf(rootDirPattern) + rootDirLen);
                cfc_paths[i] = new File(cfcPath).getCanonicalPath();
            }
        }

        gw.setCFCListeners(cfc_paths);
        eventReqHandler.setCFCPaths(gwID, cfc_paths);
    }

    // try to create the event gateway
    private Gateway allocateEventGateway(String gwID) throws ServiceRuntimeException {
        // Returns null while the service is disabled. It also returns null when the created object
        // is not a Gateway, and startEventGateway then skips the start quietly.
        if (!bEventService) {
            return null;
        }
        ConfigMap instance = (ConfigMap) instance_map.get(gwID);

        String type = (String) instance.get("TYPE");
        String configPath = (String) instance.get("CONFIGURATIONPATH");
        // The configuration path gets the same placeholder expansion as the CFC paths, but it is
        // not made canonical.
        if (configPath.indexOf(rootDirPattern) != -1) {
            configPath = rootdir + configPath.substring(configPath.indexOf(rootDirPattern) + rootDirLen);
        }

        ConfigMap gateway = (ConfigMap) gatewayType_map.get(type);
        String gatewayClass = (String) gateway.get("CLASS");
        Class thisClass = verifyClass(gatewayClass);
        Constructor c = null;
        Object[] params = null;
        // Constructors are tried in order: (String id, String configPath), then (String id), then
        // the no-argument constructor. For example, a class with only a one-String constructor is
        // built with just the gateway ID.
        try {
            Class[] paramTypes = { String.class, String.class };
            c = thisClass.getConstructor(paramTypes);
            params = new Object[] { gwID, configPath };
        } catch (NoSuchMethodException e) {
            try {
                Class[] paramTypes = { String.class };
                c = thisClass.getConstructor(paramTypes);
                params = new Object[] { gwID };
            } catch (NoSuchMethodException e1) {
                // When neither constructor exists, params stays null and the no-argument
                // constructor is used below.
                ;
            }
        }
        Object gw;
        try {
            if (params != null) {
                gw = c.newInstance(params);
            } else {
                gw = thisClass.newInstance();
            }
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof ServiceRuntimeException) {
                throw (ServiceRuntimeException) t;
            } else {
                throw new ServiceRuntimeException("", e.getTargetException());
            }
        } catch (Exception ex) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.CantCreate"), ex);
        }
        // The ID is set explicitly, so gateways built with the no-argument constructor also know
        // their ID.
        if (gw instanceof Gateway) {
            ((Gateway) gw).setGatewayID(gwID);
            return (Gateway) gw;
        } else {
            return null;
        }
    }

    /**
     * The dispatcher takes the already-clamped pool and queue sizes, so any later setter change
     * takes effect only when the handlers are initialized again.
     */
    private void startEventBackendHandlers() {
        eventLog.info(RB.getString(this, "EventService.StartingHandlers"));
        reqDispatcher.init(this, threadpoolsize, maxqueuesize);
        eventReqHandler.init(this);
    }

    /**
     * Only instances in AUTO mode are started here; MANUAL ones wait for an explicit
     * startEventGateway call. A failure in one gateway is swallowed, so the remaining gateways
     * still start.
     */
    private void startEventGateways() throws Exception {
        eventLog.info(RB.getString(this, "EventService.StartingGateways"));
        Enumeration e = instance_map.keys();
        while (e.hasMoreElements()) {
            String gwID = (String) e.nextElement();
            ConfigMap instance = (ConfigMap) instance_map.get(gwID);
            String mode = (String) instance.get("MODE");
            if (mode.equalsIgnoreCase("AUTO")) {
                try {
                    startEventGateway(gwID);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Loads the class through the thread's context class loader, inside a privileged block when a
     * security manager is installed, and requires it to implement Gateway.
     */
    private Class verifyClass(String javaClass) throws ServiceRuntimeException {
        try {
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class impl;
            if (System.getSecurityManager() == null) {
                impl = cl.loadClass(javaClass);
            } else {
                impl = (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return cl.loadClass(javaClass);
                    }
                });
            }
            if (!Gateway.class.isAssignableFrom(impl)) {
                throw new ServiceRuntimeException(RB.getString(this, "EventService.MustImplement", javaClass));
            }
            return impl;
        } catch (PrivilegedActionException e) {
            Exception t = e.getException();
            if (t instanceof ClassNotFoundException) {
                throw new ServiceRuntimeException(RB.getString(this, "EventService.ClassNotFound", javaClass));
            } else {
                throw new ServiceRuntimeException(t);
            }
        } catch (Throwable th) {
            throw new ServiceRuntimeException(RB.getString(this, "EventService.ClassNotFound", javaClass));
        }
    }

    /**
     * Copies the configuration into the static fields and rebuilds the type and instance lookup
     * maps, replacing entries with the same key. It then applies the edition caps and returns true
     * when a cap changed a stored value, which tells load to rewrite the file.
     */
    private boolean setSettings(Map settings) {
        boolean dosave = false;
        gateways = (Vector) settings.get("GATEWAYS");
        global = (ConfigMap) settings.get("GLOBAL");
        instances = (Vector) settings.get("INSTANCES");
        // A missing flag means the service is disabled.
        bEventService = (global.get("ENABLEEVENTGATEWAYSERVICE") != null && ((Boolean) global
                .get("ENABLEEVENTGATEWAYSERVICE")).booleanValue());
        threadpoolsize = (global.get("THREADPOOLSIZE") != null) ? ((Number) global.get("THREADPOOLSIZE")).intValue()
                : threadpoolsize;
        maxqueuesize = (global.get("MAXQUEUESIZE") != null) ? ((Number) global.get("MAXQUEUESIZE")).intValue()
                : maxqueuesize;
        jigid = (global.get("JIGID") != null) ? (String) global.get("JIGID") : null;

        Enumeration e = gateways.elements();
        while (e.hasMoreElements()) {
            ConfigMap gateway = (ConfigMap) e.nextElement();
            gatewayType_map.put(gateway.get("TYPE"), gateway);
        }
        e = instances.elements();
        while (e.hasMoreElements()) {
            ConfigMap instance = (ConfigMap) e.nextElement();
            instance_map.put(instance.get("GATEWAYID"), instance);
        }
        // check the threadpool and queue limits
        LicenseService ls = ServiceFactory.getLicenseService();
        // The limits start at the current values, so an edition without a cap never triggers a
        // rewrite. For example, a stored pool size of 5 on a developer edition becomes 1, with the
        // queue capped at 10, and the method returns true.
        int tl = threadpoolsize;
        int ql = maxqueuesize;
        if (ls.isDeveloper()) {
            bDeveloperEdition = true;
            tl = devloperThreadLimit;
            ql = devloperQueueLimit;
        } else if (ls.isStandard()) {
            bStandardEdition = true;
            tl = standardThreadLimit;
        }
        if (threadpoolsize > tl) {
            threadpoolsize = tl;
            global.put("THREADPOOLSIZE", new Integer(threadpoolsize));
            dosave = true;
        }
        if (maxqueuesize > ql) {
            maxqueuesize = ql;
            global.put("MAXQUEUESIZE", new Integer(maxqueuesize));
            dosave = true;
        }
        return dosave;
    }

    /**
     * Checks the IM library's jar signature against a CA file under rootdir/lib. If the check
     * passes and a JIGID value is configured, it decrypts that value and hands it to the library.
     * Outcomes are only logged; callers get no error.
     */
    public synchronized void initializeJBuddyIMGateway() {
        if (jbuddyIMGatewayInitialized) {
            return;
        }
        final String certPath;
        String rd = rootdir;
        try {
            certPath = rd + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator")
                    + "thawte_premium_server_ca.cer";
            boolean bSelfIntegrityChecking;
            if (System.getSecurityManager() == null) {
                File trustedCertFile = new File(certPath);

                // Without a security manager, a missing certificate file returns before the guard
                // flag is set, so a later call tries again.
                if (trustedCertFile.exists() == false) {
                    if (eventLog != null) {
                        eventLog.error(RB.getString(this, "EventService.InvalidIMLicense"));
                    }
                    return;
                }
                bSelfIntegrityChecking = SignedJarVerifier.selfIntegrityChecking(IGateway.class, SignedJarVerifier
                        .getTrustedCA(certPath, cert_checksum), trustedSubject);
            } else {
                bSelfIntegrityChecking = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                    boolean integrityChecked = false;

                    public Object run() {
                        File trustedCertFile = new File(certPath);

                        // Under a security manager, a missing file only yields false, so the guard
                        // flag is still set at the end and the method is not retried.
                        if (trustedCertFile.exists() == false) {
                            return Boolean.FALSE;
                        }
                        integrityChecked = SignedJarVerifier.selfIntegrityChecking(IGateway.class, SignedJarVerifier
                                .getTrustedCA(certPath, cert_checksum), trustedSubject);
                        return integrityChecked;
                    }
                })).booleanValue();
            }
            // The key is used only when the signature check passes and a JIGID value exists; every
            // other case logs the same invalid-license message.
            if (bSelfIntegrityChecking && jigid != null) {
                String lic = CFPage.Decrypt(URLDecoder.decode(jigid), decryptKey);
                if (lic != null) {
                    boolean bResult = IClientFactory.useLicense(50, "Example Vendor", lic);
                    if (!bResult) {
                        if (eventLog != null) {
                            eventLog.info(RB.getString(this, "EventService.InvalidIMLicense"));
                        }
                    } else {
                        bJigid = true;
                    }
                } else {
                    if (eventLog != null) {
                        eventLog.error(RB.getString(this, "EventService.InvalidIMLicense"));
                    }
                }
            } else {
                if (eventLog != null) {
                    eventLog.error(RB.getString(this, "EventService.InvalidIMLicense"));
                }
            }
        } catch (Exception e) {
            if (eventLog != null) {
                eventLog.error(RB.getString(this, "EventService.ErrorActivatingIMLicense", e.toString()));
            }
        }
        // Reached after success, after a logged failure and after a caught exception, so later
        // calls return at once.
        jbuddyIMGatewayInitialized = true;
    }

    /**
     * Describes the schema used to serialize the configuration. Each "keys" list lines up by
     * position with its "types" and "formats" lists; for example, global's threadpoolsize maps to
     * Integer and NumberFormatter. Any key added here must be added at the same position in all
     * three lists.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("configuration.keys", "gateways,global,instances");
            rb.put("configuration.types", "java.util.Vector,coldfusion.server.ConfigMap,java.util.Vector");
            rb.put("configuration.formats", "coldfusion.server.MapFormatter,coldfusion.server.MapFormatter,"
                    + "coldfusion.server.MapFormatter");

            rb.put("global.keys", "threadpoolsize,enableeventgatewayservice,maxqueuesize,jigid");
            rb.put("global.types", "java.lang.Integer,java.lang.Boolean,java.lang.Integer,java.lang.String");
            rb.put("global.formats", "coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,"
                    + "coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter");

            // An empty key list with a "value" name marks a vector whose elements are described
            // under that name; here each gateway element is described by the gateway.* entries.
            rb.put("gateways.keys", "");
            rb.put("gateways.types", "java.util.Vector");
            rb.put("gateways.formats", "coldfusion.server.MapFormatter");
            rb.put("gateways.value", "gateway");

            rb.put("gateway.keys", "type,starttimeout,description,killontimeout,class");
            rb.put("gateway.types", "java.lang.String,java.lang.Integer,java.lang.String,"
                    + "java.lang.Boolean,java.lang.String");
            rb.put("gateway.formats", "coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,"
                    + "coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,"
                    + "coldfusion.server.StringFormatter");

            rb.put("instances.keys", "");
            rb.put("instances.types", "java.util.Vector");
            rb.put("instances.formats", "coldfusion.server.MapFormatter");
            rb.put("instances.value", "instance");

            rb.put("instance.keys", "configurationpath,gatewayid,type,cfcpaths,mode");
            rb.put("instance.types", "java.lang.String,java.lang.String,java.lang.String,"
                    + "coldfusion.server.ConfigMap,java.lang.String");
            rb.put("instance.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
                    + "coldfusion.server.StringFormatter,coldfusion.server.MapFormatter,"
                    + "coldfusion.server.StringFormatter");
        }
        return rb;
    }

    /**
     * Starts one gateway on its own thread while a timer task watches for a start that takes too
     * long. The timer's first event decides: either run cancels it after start returns, or the
     * timeout task fires, warns and may interrupt this thread.
     */
    private class GatewayStarter extends Thread {
        private Gateway gateway = null;
        private boolean bStart = false;
        private Timer timer = null;
        private int timeout = 30;
        private boolean bKillOnTimeOut = false;

        public GatewayStarter(Gateway g, int t, boolean b) {
            gateway = g;
            timer = new Timer();
            timeout = t;
            bKillOnTimeOut = b;
            // The timeout clock starts when the starter is constructed, not when run begins; a
            // timeout of 30 schedules the check after 30000 ms.
            timer.schedule(new TimeoutTask(this), timeout * 1000);
        }

        /**
         * The started flag is set only when gateway.start returns normally, so a start that throws
         * is later reported by the timeout task as well.
         */
        public void run() {
            eventLog.info(RB.getString(this, "EventService.StartingGW", gateway.getGatewayID(), gateway.getClass().getName()));
            try {
                gateway.start();
                setStart(true);
            } catch (Exception e) {
                eventLog.error(e);
            }
            // The timer is cancelled whether start succeeded or failed, which ends the timer
            // thread when the gateway finishes in time.
            timer.cancel();
        }

        /**
         * The flag is synchronized because run writes it on the starter thread and the timeout
         * task reads it on the timer thread.
         */
        private synchronized void setStart(boolean b) {
            bStart = b;
        }

        private synchronized boolean getStart() {
            return bStart;
        }
        
        /**
         * Runs once, on the timer thread, when the timeout expires.
         */
        class TimeoutTask extends TimerTask {
            private GatewayStarter gs = null;

            public TimeoutTask(GatewayStarter gs) {
            	this.gs = gs;
            }

            public void run() {
                if (gs.getStart() == false) {
                    String gwString = gateway.getGatewayID() + " (" + gateway.getClass().getName() + ")";
                    eventLog.warn(RB.getString(this, "EventService.Timeout", gwString, Integer.toString(timeout)));
                    if (bKillOnTimeOut) {
                        // interrupt only sets the thread's interrupt status and breaks blocking
                        // waits; a gateway start that ignores interruption keeps running.
                        gs.interrupt();
                        eventLog.warn(RB.getString(this, "EventService.Interrupted", gwString));
                    }
                }
                // The timer is cancelled here too, so its thread ends after the single check even
                // when run is still blocked in start.
                timer.cancel();
            }
        } // end class TimeOutTask
    } // end class GatewayStarter
}
