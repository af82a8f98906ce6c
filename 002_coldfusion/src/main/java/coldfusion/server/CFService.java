/*
 * Boots and shuts down the server's services. The constructor fixes the install root, and start()
 * runs the setup methods in a fixed order. Most of them build a service from an XML file that
 * getFile resolves, start it and publish it in ServiceFactory, where later steps and stop() look
 * it up again. A logging failure aborts startup with a RuntimeException, while failures in the
 * guarded steps after it are only logged and startup carries on. Subclasses supply setupMetrics
 * and setupRuntime and may override the path hooks. stop() halts the groot server, stops each
 * service it finds in ServiceFactory, clears JDBC pools and empties the factory.
 */
package coldfusion.server;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.bootstrap.ClassloaderHelper;
import coldfusion.debug.DebuggingServiceImpl;
import coldfusion.document.DocumentServiceImpl;
import coldfusion.eventgateway.EventServiceImpl;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.graph.InteractiveGraphingServiceImpl;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.mail.MailSpooler;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.orm.ORMProvider;
import coldfusion.rest.JaxRsAppEventListener;
import coldfusion.rest.JaxRsServiceImpl;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ClientScopeServiceImpl;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.dotnet.DotNetServiceImpl;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.scheduling.Scheduler;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.server.j2ee.sql.pool.JDBCManager;
import coldfusion.sql.Executive;
import coldfusion.tagext.lang.RegistryServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.util.RB;
import coldfusion.watch.WatchServiceImpl;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;

import javax.imageio.spi.IIORegistry;
import javax.servlet.ServletContext;

/**
 * Base class for server bootstrapping; concrete subclasses must implement setupMetrics and
 * setupRuntime, which start() calls at fixed points in its sequence.
 */
public abstract class CFService
{
    /**
     * Install root with a trailing separator appended, so callers can concatenate relative names
     * directly, e.g. "/opt/cf" becomes "/opt/cf/".
     */
    private String _path;
    /**
     * Install root exactly as given to the constructor, without the trailing separator; handed to
     * services that take a root directory.
     */
    private String _rootdir;
    /**
     * Platform file separator read once at class load and shared by every path this class builds.
     */
    private static String _sep = System.getProperty("file.separator");
    /**
     * Servlet context handed to the JAX-RS, graphing, security and WebSocket services; it stays
     * null when the one-argument constructor is used.
     */
    private ServletContext context;
    protected String _appServer;
    protected boolean _isJRun;
    protected boolean _isStandalone;
    /**
     * Stays null until setupGrootEnvironment finds an existing lib directory under apim.home;
     * setupGrootServer does nothing while it is null.
     */
    private ClassLoader grootClassLoader;
    /**
     * Set only after the groot server's start method has returned normally, so stopGrootServer
     * never tries to stop a server that failed to start.
     */
    private boolean apiManagerStarted;
    /**
     * Same property name that setupGrootEnvironment and setupGrootServer use as a literal.
     */
    public static final String GROOT_HOME = "apim.home";
    
    /**
     * Detects the hosting environment by probing for marker classes: each flag is true only if
     * Class.forName finds the named class on the current class path.
     */
    public CFService(final String rootPath) {
        this._isJRun = false;
        this._isStandalone = false;
        this.grootClassLoader = null;
        this.apiManagerStarted = false;
        this._path = rootPath + CFService._sep;
        this._rootdir = rootPath;
        try {
            Class.forName("jrunx.kernel.JRun");
            this._isJRun = true;
        }
        catch (ClassNotFoundException cnfe) {
            this._isJRun = false;
        }
        try {
            Class.forName("com.adobe.coldfusion.launcher.Launcher");
            this._isStandalone = true;
        }
        catch (ClassNotFoundException cnfe) {
            this._isStandalone = false;
        }
    }
    
    /**
     * Same as the one-argument form, but also keeps the servlet context for the services that need
     * it.
     */
    public CFService(final String rootPath, final ServletContext context) {
        this(rootPath);
        this.context = context;
    }
    
    public abstract void setupMetrics() throws Exception;
    
    /**
     * Unlike the other service setups, this reads no configuration file; the scheduler is started
     * before it is published in ServiceFactory.
     */
    public void setupScheduler() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "scheduler"));
        final SchedulerService scheduler = new Scheduler();
        scheduler.start();
        ServiceFactory.setSchedulerService(scheduler);
    }
    
    /**
     * Directory under the install root that getFile resolves configuration files in; subclasses
     * can override it to move every neo-*.xml lookup at once.
     */
    public String getXMLFileDir() {
        return "lib";
    }
    
    /**
     * Builds root + "lib" + separator + "coldfusion.policy", e.g. "/opt/cf/lib/coldfusion.policy".
     */
    public String getJavaPolicyFile() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getPath()).append("lib").append(CFService._sep).append("coldfusion.policy");
        return sb.toString();
    }
    
    public String getJassPolicyFile() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getPath()).append("lib").append(CFService._sep).append("neo_jaas.policy");
        return sb.toString();
    }
    
    /**
     * Builds root + "bin" + separator + "jvm.config", e.g. "/opt/cf/bin/jvm.config".
     */
    public String getJvmConfigFile() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getPath()).append("bin").append(CFService._sep).append("jvm.config");
        return sb.toString();
    }
    
    /**
     * Joins the parts with a literal "/" rather than _sep, giving "/opt/cf/registry/cf.registry"
     * for a root of "/opt/cf".
     */
    public String getRegistryDir() {
        return this.getPath() + "registry/cf.registry";
    }
    
    public String getPath() {
        return this._path;
    }
    
    public String getRoot() {
        return this._rootdir;
    }
    
    /**
     * Starts the data source service from the driver and datasource files; in start() it runs
     * after setupRuntime would have had no datasources, since it precedes setupRuntime.
     */
    public void setupSql() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "sql"));
        final Executive exec = new Executive(this.getFile("neo-drivers.xml"), this.getFile("neo-datasource.xml"), this._rootdir);
        exec.start();
        ServiceFactory.setDataSourceService(exec);
    }
    
    /**
     * Resolves a name against _path and getXMLFileDir, e.g. "neo-mail.xml" becomes
     * "/opt/cf/lib/neo-mail.xml"; the file is not checked for existence here.
     */
    public File getFile(final String fName) {
        return new File(this._path + this.getXMLFileDir() + CFService._sep + fName);
    }
    
    /**
     * Runs first in start(), and the service is started before the start message is logged,
     * because other steps write to CFLogs.SERVER_LOG.
     */
    public void setupLogger() throws Exception {
        // Log files live directly under the install root, e.g. "/opt/cf/logs".
        final String logDirectory = this._path + "logs";
        final LogService ls = new LogService(this.getFile("neo-logging.xml"), logDirectory);
        ls.start();
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "logging"));
        ServiceFactory.setLoggingService(ls);
    }
    
    /**
     * Installs the JsafeJCE security provider when allowed, and ends by logging rather than
     * throwing for failures inside the install block. It reads ServiceFactory.getLicenseService(),
     * so setupLicense has to run first, as it does in start().
     */
    public void setupCrypto() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "crypto"));
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; anything else leaves the provider enabled.
        boolean disableJsafe = Boolean.getBoolean("coldfusion.disablejsafe");
        final int appServer = AppServerUtils.getAppServerType();
        final int appServerVersion = AppServerUtils.getAppServerVersion();
        // For these application-server type and version combinations reported by AppServerUtils,
        // the provider is forced off whatever the property says.
        if (appServer == 5 && appServerVersion < 7) {
            disableJsafe = true;
        }
        if (appServer == 2 && appServerVersion < 6) {
            disableJsafe = true;
        }
        final LicenseService licenseService = ServiceFactory.getLicenseService();
        // Proceeds only for enterprise or developer licenses, and only when no provider named
        // JsafeJCE is registered yet, so a repeated call does not insert it twice.
        if (!disableJsafe && (licenseService.isEnterprise() || licenseService.isDeveloper()) && Security.getProvider("JsafeJCE") == null) {
            // When coldfusion.jsafe.defaultalgo is set and non-empty it is copied into the
            // security property com.rsa.crypto.default.random before the provider is created.
            String algo = System.getProperty("coldfusion.jsafe.defaultalgo");
            if (algo != null && algo.length() > 0) {
                Security.setProperty("com.rsa.crypto.default.random", algo);
            }
            try {
                // The mode is changed only when the library reports FIPS 140 compliance; the
                // coldfusion.enablefipscrypto property picks which mode is set.
                if (CryptoJ.isFIPS140Compliant()) {
                    final boolean fipsMode = Boolean.getBoolean("coldfusion.enablefipscrypto");
                    if (!fipsMode) {
                        CryptoJ.setMode(1);
                    }
                    else {
                        // If FIPS mode is requested and the self test failed, a fatal entry is
                        // logged and the method returns without registering any provider.
                        if (!CryptoJ.selfTestPassed()) {
                            CFLogs.SERVER_LOG.fatal(RB.getString(this, "CFService.server.nojsafe", "Self Test failed"));
                            return;
                        }
                        CryptoJ.setMode(2);
                    }
                }
                // Without a security manager the provider is inserted directly; otherwise the same
                // steps run inside doPrivileged.
                if (System.getSecurityManager() == null) {
                    final Provider jsafe = new JsafeJCE();
                    // Position 1 gives the provider top preference; insertProviderAt returns -1
                    // when it is already installed, so the success message is logged only for a
                    // positive result.
                    final int r = Security.insertProviderAt(jsafe, 1);
                    if (r > 0) {
                        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                    }
                }
                else {
                    // Runs the insertion with this class's own permissions, so callers further up
                    // the stack do not need permission to add security providers.
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            final Provider jsafe = new JsafeJCE();
                            final int r = Security.insertProviderAt(jsafe, 1);
                            if (r > 0) {
                                CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                            }
                            return null;
                        }
                    });
                }
            }
            catch (Throwable e) {
                // Failures inside doPrivileged arrive wrapped in PrivilegedActionException;
                // unwrapping logs the underlying exception instead of the wrapper.
                if (e instanceof PrivilegedActionException) {
                    e = ((PrivilegedActionException)e).getException();
                }
                CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.nojsafe", e.toString()), e);
            }
        }
    }
    
    public void setupMail() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "mail"));
        final File mconfig = this.getFile("neo-mail.xml");
        // The spooler gets the mail config and the install root, and is started before it is
        // published in ServiceFactory.
        final MailSpoolService mss = new MailSpooler(mconfig, this._rootdir);
        mss.start();
        ServiceFactory.setMailSpoolService(mss);
    }
    
    public void setupSolr() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "solr"));
        final File vconfig = this.getFile("neo-solr.xml");
        final SolrServiceImpl ss = new SolrServiceImpl(vconfig);
        ss.start();
        ServiceFactory.setSolrService(ss);
    }
    
    public void setupDebugging() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "debugging"));
        final File dconfig = this.getFile("neo-debug.xml");
        final DebuggingService dbgs = new DebuggingServiceImpl(dconfig);
        dbgs.start();
        ServiceFactory.setDebuggingService(dbgs);
    }
    
    public abstract void setupRuntime() throws Exception;
    
    public void setupCron() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "cron"));
        final File cconfig = this.getFile("neo-cron.xml");
        final CronService cs = new CronServiceImpl(cconfig);
        cs.start();
        ServiceFactory.setCronService(cs);
    }
    
    public void setupClientStorage() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "client"));
        final ClientScopeService clientScopeService = new ClientScopeServiceImpl(this.getFile("neo-clientstore.xml"));
        clientScopeService.start();
        ServiceFactory.setClientScopeService(clientScopeService);
    }
    
    /**
     * Sets up XML-RPC with a stub directory under the root, e.g. "/opt/cf/stubs", and the class
     * path from getBootStrapClassPath, which is null unless a subclass overrides it.
     */
    public void setupXmlrpc() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "xmlrpc"));
        final File xconfig = this.getFile("neo-xmlrpc.xml");
        final String stubDir = this._path + "stubs";
        final XmlRpcService xmls = new XmlRpcServiceImpl(xconfig, stubDir);
        xmls.setClassPath(this.getBootStrapClassPath());
        xmls.start();
        ServiceFactory.setXmlRpcService(xmls);
    }
    
    /**
     * The application event listener is added after the service has started and before the service
     * is published in ServiceFactory.
     */
    public void setupJaxrs() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "jaxrs"));
        final File jconfig = this.getFile("neo-jaxrs.xml");
        final JaxRsService jaxRsService = new JaxRsServiceImpl(jconfig, this.context);
        jaxRsService.start();
        final JaxRsAppEventListener listener = new JaxRsAppEventListener();
        EventListeners.addApplicationEventListener(listener);
        ServiceFactory.setJaxRsService(jaxRsService);
    }
    
    /**
     * Hook for subclasses; the null default is passed unchanged to XmlRpcService.setClassPath.
     */
    public String getBootStrapClassPath() {
        return null;
    }
    
    /**
     * Unlike most setups, the graphing service is published in ServiceFactory before start() is
     * called, so it stays registered even if start throws.
     */
    public void setupGraphing() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "graphing"));
        final String graphingDirectory = this._path + "charting";
        final File gconfig = this.getFile("neo-graphing.xml");
        final GraphingService newGS = new InteractiveGraphingServiceImpl(gconfig, graphingDirectory, this.context);
        ServiceFactory.setNewGraphingService(newGS);
        newGS.start();
    }
    
    /**
     * The concrete archive/deploy service comes from FeatureRouter instead of being constructed
     * here.
     */
    public void setupArchiveDeploy() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "archive"));
        final File aconfig = this.getFile("neo-archivedeploy.xml");
        final ArchiveDeployService ads = FeatureRouter.getInstance().createArchiveDeployService(aconfig, this._rootdir);
        ads.start();
        ServiceFactory.setArchiveDeployService(ads);
    }
    
    /**
     * Opens the registry file from getRegistryDir together with its neo-registry.xml
     * configuration.
     */
    public void setupRegistry() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "registry"));
        final File rfile = new File(this.getRegistryDir());
        final File rconffile = this.getFile("neo-registry.xml");
        final RegistryService rs = new RegistryServiceImpl(rfile, rconffile);
        rs.start();
        ServiceFactory.setRegistryService(rs);
    }
    
    /**
     * Reads lib/license.properties under the root; setupCrypto later queries the license type from
     * this service.
     */
    public void setupLicense() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "license"));
        final File lfile = new File(this.getPath() + "lib/license.properties");
        final LicenseService ls = new LicenseServiceImpl(lfile);
        ls.start();
        ServiceFactory.setLicenseService(ls);
    }
    
    /**
     * Builds the security service from neo-security.xml, password.properties and
     * customroles.properties, plus a helper that receives this object and the _isJRun flag;
     * setupSecureProfileService later depends on the registered result.
     */
    public void setupSecurity() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "security"));
        final File config = this.getFile("neo-security.xml");
        final File password = this.getFile("password.properties");
        final File roles = this.getFile("customroles.properties");
        final SecurityHelper helper = new SecurityHelper(this, this._isJRun);
        final SecurityService sc = new coldfusion.security.SecurityManager(config, password, roles, this._rootdir, helper, this.context);
        sc.start();
        ServiceFactory.setSecurityService(sc);
    }
    
    /**
     * Gives the document service its config, the watermark.png image from the config directory,
     * and the install root.
     */
    public void setupDocument() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "document"));
        final File config = this.getFile("neo-document.xml");
        final File wmimagefile = this.getFile("watermark.png");
        final DocumentService docService = new DocumentServiceImpl(config, wmimagefile, this._rootdir);
        docService.start();
        ServiceFactory.setDocumentService(docService);
    }
    
    /**
     * Published before start() is called, like graphing and WebSocket, so ServiceFactory holds it
     * even when start fails.
     */
    public void setupEventProcessor() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "eventgateway"));
        final File config = this.getFile("neo-event.xml");
        final EventGatewayService eventService = new EventServiceImpl(config, this._rootdir);
        ServiceFactory.setEventProcessorService(eventService);
        eventService.start();
    }
    
    /**
     * Publishes the watch service only after start(), then calls registerServices as the last
     * step.
     */
    public void setupWatchService() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "WatchService"));
        final File config = this.getFile("neo-watch.xml");
        final String libDirectory = this._path + "lib";
        final WatchService watchservice = new WatchServiceImpl(config, libDirectory);
        watchservice.start();
        ServiceFactory.setWatchService(watchservice);
        watchservice.registerServices();
    }
    
    /**
     * Loaded by name through reflection so there is no compile-time dependency. If the class is
     * absent, the ClassNotFoundException is logged by start(). The cast requires the runtime
     * service from setupRuntime to be a RuntimeServiceImpl.
     */
    public void setupFlexAssembler() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "FlexAssembler"));
        final Object assemblerService = Class.forName("coldfusion.flex.FlexAssemblerService").getConstructor().newInstance();
        final RuntimeServiceImpl runtimeService = (RuntimeServiceImpl)ServiceFactory.getRuntimeService();
        runtimeService.setFlexAssemblerService(assemblerService);
    }
    
    /**
     * The monitoring service comes from FeatureRouter; its snapshot directory is created only
     * after it has started and been registered.
     */
    public void setupMonitoringService() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "Monitoring"));
        final File config = this.getFile("neo-monitoring.xml");
        final MonitoringService monitoringService = FeatureRouter.getInstance().createMonitoringService(config);
        monitoringService.start();
        ServiceFactory.setMonitoringService(monitoringService);
        monitoringService.createSnapshotDir();
    }
    
    public void setupDotNetService() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", ".NET"));
        final File config = this.getFile("neo-dotnet.xml");
        final DotNetService dotNetService = new DotNetServiceImpl(config);
        dotNetService.start();
        ServiceFactory.setDotNetService(dotNetService);
    }
    
    /**
     * Registered before it starts, and started with the servlet context, which is null when the
     * one-argument constructor was used.
     */
    public void setupWebSocketService() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "WebSocket"));
        final File wconfig = this.getFile("neo-websocket.xml");
        final WebSocketServiceImpl webSocketService = new WebSocketServiceImpl(wconfig);
        ServiceFactory.setWebsocketService(webSocketService);
        webSocketService.start(this.context);
    }
    
    /**
     * Works only on the service published by setupSecurity; if that step failed, the resulting
     * error here is caught and logged by start().
     */
    public void setupSecureProfileService() throws Exception {
        ServiceFactory.getSecurityService().loadSecureProfileHelper();
    }
    
    /**
     * Runs the setup steps in a fixed order, each in its own try block, so one failing service
     * does not stop the rest. Order matters: license before crypto, security before secure
     * profile, and runtime before the Flex assembler and the groot server.
     */
    public void start() {
        // Sets the library properties before any service is created.
        setSystemProperties();
        try {
            // A logging failure is the only guarded step that aborts startup, because every later
            // step logs through CFLogs.SERVER_LOG.
            this.setupLogger();
        }
        catch (Throwable ex) {
            // Reports on standard output, since the logging service it would normally use is
            // exactly what failed.
            System.out.println(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
            ex.printStackTrace();
            // The server logger is used only if it exists, because it may not after a failed
            // logging setup.
            if (Logger.isLogger("coldfusion.server")) {
                CFLogs.SERVER_LOG.fatal(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()), ex);
            }
            throw new RuntimeException(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
        }
        try {
            this.setupLicense();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "License", ex.toString()), ex);
        }
        try {
            this.setupCrypto();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Cryptograpic", ex.toString()), ex);
        }
        try {
            this.setupSecurity();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Security", ex.toString()), ex);
        }
        try {
            this.setupScheduler();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Scheduler", ex.toString()), ex);
        }
        try {
            this.setupWatchService();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "WatchService", ex.toString()), ex);
        }
        try {
            this.setupDebugging();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Debugging", ex.toString()), ex);
        }
        try {
            this.setupSql();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "SQL", ex.toString()), ex);
        }
        try {
            this.setupRuntime();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Runtime", ex.toString()), ex);
        }
        try {
            this.setupMail();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Mail", ex.toString()), ex);
        }
        try {
            this.setupCron();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Cron", ex.toString()), ex);
        }
        try {
            this.setupRegistry();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Registry", ex.toString()), ex);
        }
        try {
            this.setupClientStorage();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Client Storage", ex.toString()), ex);
        }
        try {
            this.setupMetrics();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Metrics", ex.toString()), ex);
        }
        try {
            this.setupXmlrpc();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "XMLRPC", ex.toString()), ex);
        }
        try {
            this.setupJaxrs();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "JAXRS", ex.toString()), ex);
        }
        try {
            this.setupGraphing();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Graphing", ex.toString()), ex);
        }
        try {
            this.setupSolr();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Solr", ex.toString()), ex);
        }
        try {
            this.setupArchiveDeploy();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Archive/Deploy", ex.toString()), ex);
        }
        try {
            this.setupDocument();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Document", ex.toString()), ex);
        }
        try {
            this.setupEventProcessor();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Event", ex.toString()), ex);
        }
        try {
            this.setupFlexAssembler();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "FlexAssembler", ex.toString()), ex);
        }
        try {
            this.setupDotNetService();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", ".NET", ex.toString()), ex);
        }
        try {
            this.setupMonitoringService();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Monitoring", ex.toString()), ex);
        }
        try {
            this.setupWebSocketService();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "WebSocket", ex.toString()), ex);
        }
        try {
            this.setupSecureProfileService();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "SecureProfile", ex.toString()), ex);
        }
        // Not wrapped in try/catch, so a runtime exception from ORMProvider.init escapes start()
        // and skips image providers, the groot server and the final started message.
        this.setupORM();
        try {
            this.setupImageProviders();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "JAI", ex.toString()), ex);
        }
        try {
            // setupGrootServer declares Throwable; failures are logged and also printed to
            // standard error, and startup still finishes.
            this.setupGrootServer();
        }
        catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "AMP", ex.toString()), ex);
            ex.printStackTrace();
        }
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.start"));
    }
    
    private void setupORM() {
        ORMProvider.init();
    }
    
    /**
     * Asks the default ImageIO registry to scan the application class path for image reader and
     * writer plug-ins and register them.
     */
    private void setupImageProviders() {
        final IIORegistry r = IIORegistry.getDefaultInstance();
        r.registerApplicationClasspathSpis();
    }
    
    /**
     * Prepares the class loader for the groot server from the apim.home system property; if that
     * property is unset, nothing is done and grootClassLoader stays null.
     */
    private void setupGrootEnvironment() {
        String grootDir = System.getProperty("apim.home");
        if (grootDir == null) {
            return;
        }
        // strip trailing path separators
        grootDir = grootDir.replaceAll("[/\\\\]*$", "");
        // The trimmed value is written back, so later readers of apim.home, such as the log4j
        // configuration path, get it without trailing separators; e.g. "/opt/amp//" becomes
        // "/opt/amp".
        System.setProperty("apim.home", grootDir);
        grootDir = grootDir + CFService._sep + "lib";
        try {
            if (new File(grootDir).exists()) {
                // A comma-separated list of four directories under lib: updates/hotfix, updates,
                // connector and lib itself, e.g.
                // "/opt/amp/lib/updates/hotfix,/opt/amp/lib/updates,/opt/amp/lib/connector,/opt/amp/lib".
                final String grootClassPaths = grootDir + CFService._sep + "updates" + CFService._sep + "hotfix" + "," + grootDir + CFService._sep + "updates" + "," + grootDir + CFService._sep + "connector" + "," + grootDir;
                // Passes the URLs for those directories, the system class loader's parent and this
                // class's own loader to GrootClassLoader.
                this.grootClassLoader = new GrootClassLoader(ClassloaderHelper.getInstance().getURLs(grootClassPaths), ClassLoader.getSystemClassLoader().getParent(), this.getClass().getClassLoader());
            }
            else {
                CFLogs.SERVER_LOG.warn("The specified apim.home path does not exist.");
            }
        }
        catch (Exception e) {
            // Any exception while building the loader is only logged, leaving grootClassLoader
            // null so setupGrootServer skips the server.
            CFLogs.SERVER_LOG.warn(e);
        }
    }
    
    /**
     * Starts the groot server by reflection through its own class loader. It runs only when a
     * loader was built and the runtime's start flag is null or true; a null flag counts as true
     * and is saved as true after a successful start.
     */
    public void setupGrootServer() throws Throwable {
        this.setupGrootEnvironment();
        final Boolean startAPIManager = ServiceFactory.getRuntimeService().getStartAPIManager();
        if (this.grootClassLoader != null && (startAPIManager == null || startAPIManager)) {
            CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "AMP"));
            // The current context loader is saved so the finally block can restore it whether
            // start succeeds or throws.
            final ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // These two logging properties are always overwritten, while the next three are
                // set only when no value is already present.
                System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
                System.setProperty("org.jboss.logging.provider", "log4j2");
                if (System.getProperty("log4j.configurationFile") == null) {
                    System.setProperty("log4j.configurationFile", "file:///" + System.getProperty("apim.home") + CFService._sep + "conf" + CFService._sep + "log4j2.xml");
                }
                if (System.getProperty("Log4jContextSelector") == null) {
                    System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
                }
                if (System.getProperty("AsyncLogger.RingBufferSize") == null) {
                    System.setProperty("AsyncLogger.RingBufferSize", "1048576");
                }
                // The context loader is switched before the class is loaded and started, so code
                // inside the server that uses the thread's context loader resolves its own
                // classes.
                Thread.currentThread().setContextClassLoader(this.grootClassLoader);
                final Class grootServerClass = this.grootClassLoader.loadClass("com.adobe.amp.GrootServer");
                final Object grootServer = grootServerClass.newInstance();
                final Method method = grootServerClass.getMethod("start");
                // Exceptions thrown by the server's start method come out wrapped in
                // InvocationTargetException; in that case apiManagerStarted stays false.
                method.invoke(grootServer);
                this.apiManagerStarted = true;
                if (startAPIManager == null) {
                    ServiceFactory.getRuntimeService().setStartAPIManager(true);
                }
            }
            finally {
                Thread.currentThread().setContextClassLoader(coldfusionClassLoader);
            }
        }
    }
    
    /**
     * Does nothing unless setupGrootServer finished. Otherwise it loads the server class again
     * through the same loader, creates a new instance and invokes its stop method with the context
     * loader swapped. Failures are only logged.
     */
    public void stopGrootServer() {
        if (this.apiManagerStarted) {
            final ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(this.grootClassLoader);
                final Class grootServerClass = this.grootClassLoader.loadClass("com.adobe.amp.GrootServer");
                final Object grootServer = grootServerClass.newInstance();
                final Method method = grootServerClass.getMethod("stop");
                method.invoke(grootServer);
            }
            catch (Throwable t) {
                CFLogs.SERVER_LOG.error(t);
            }
            finally {
                Thread.currentThread().setContextClassLoader(coldfusionClassLoader);
            }
        }
    }
    
    /**
     * Stops the groot server first, then every service in ServiceFactory, each in its own try
     * block. A null or failing service is logged and skipped, so the remaining services still
     * stop.
     */
    public void stop() {
        this.stopGrootServer();
        try {
            ServiceFactory.getArchiveDeployService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getNewGraphingService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getXmlRpcService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getMetricsService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getClientScopeService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getRegistryService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getCronService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getRuntimeService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getSolrService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getMailSpoolService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getDataSourceService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getDebuggingService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getSchedulerService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getSecurityService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getLicenseService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            // The logging service is stopped partway through the sequence, yet later failures
            // still go to CFLogs.SERVER_LOG, as does the final stop message.
            ServiceFactory.getLoggingService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getDocumentService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getEventProcessorService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getDotNetService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getWatchService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            ServiceFactory.getMonitoringService().stop();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            // The monitoring HTTP server is a singleton stopped on its own, separately from the
            // monitoring service stopped just before it.
            MonitoringServer.getInstance().stopServer();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            // Clears the pooled JDBC connections after the data source service has already been
            // stopped.
            final JDBCManager manager = JDBCManager.getInstance();
            manager.clearPools();
        }
        catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        // Emptied last so that nothing looks services up after they have been stopped; a later
        // start() publishes fresh instances.
        ServiceFactory.clear();
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.stop"));
    }
    
    /**
     * Run at the start of start(), so both properties are already set to "true" before any later
     * setup step runs.
     */
    private static void setSystemProperties() {
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    }
}
