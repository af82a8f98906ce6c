/*
 * Holds one process-wide instance of each server service in static fields, filled by the setters
 * and read anywhere through the getters. Most getters throw ServiceNotAvailableException naming
 * the service when its field is null, so callers such as ServiceBase can catch it and run without
 * that service; the archive-deploy, registry, license, document, event-gateway and WebSocket
 * getters instead return the field, possibly null. clear nulls the fields it lists so later
 * lookups fail again. The private constructor keeps the class from being instantiated from
 * outside.
 */
package coldfusion.server;

import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ClientScopeService;

public final class ServiceFactory {
    /**
     * Each field holds at most one registered service; setters replace it outright without checks,
     * so passing null unregisters it.
     */
    private static SecurityService security;
    private static LoggingService logging;
    private static SchedulerService scheduler;
    private static ClientScopeService clientScope;
    private static CronService cron;
    private static DataSourceService dataSource;
    private static DebuggingService debugging;
    private static MailSpoolService mail;
    private static MetricsService metrics;
    private static RuntimeService runtime;
    private static SolrService solr;
    private static XmlRpcService xmlrpc;
    private static ArchiveDeployService archivedeploy;
    /**
     * Two separate graphing slots, each with its own getter, setter and error label.
     */
    private static GraphingService graphing;
    private static GraphingService newGraphing;
    private static RegistryService registry;
    private static LicenseService license;
    private static EventGatewayService eventService;
    private static DocumentService docService;
    private static WatchService watchService;
    private static MonitoringService monitoringService;
    private static DotNetService dotNetService;
    private static JaxRsService jaxRs;
    private static WebSocketService websocketService;

    /**
     * Fails fast with a readable service label instead of handing back null.
     */
    public static final SecurityService getSecurityService() {
        if (security == null) {
            throw new ServiceNotAvailableException("Security");
        }
        return security;
    }

    /**
     * ServiceBase.start catches the exception from here and carries on without a logger.
     */
    public static final LoggingService getLoggingService() {
        if (logging == null) {
            throw new ServiceNotAvailableException("Logging");
        }
        return logging;
    }

    public static final SchedulerService getSchedulerService() {
        if (scheduler == null) {
            throw new ServiceNotAvailableException("Scheduler");
        }
        return scheduler;
    }

    public static final DataSourceService getDataSourceService() {
        if (dataSource == null) {
            throw new ServiceNotAvailableException("DataSource");
        }
        return dataSource;
    }

    public static final MailSpoolService getMailSpoolService() {
        if (mail == null) {
            throw new ServiceNotAvailableException("MailSpool");
        }
        return mail;
    }

    public static final SolrService getSolrService() {
        if (solr == null) {
            throw new ServiceNotAvailableException("Solr");
        }
        return solr;
    }

    public static final DebuggingService getDebuggingService() {
        if (debugging == null) {
            throw new ServiceNotAvailableException("Debugging");
        }
        return debugging;
    }

    public static final RuntimeService getRuntimeService() {
        if (runtime == null) {
            throw new ServiceNotAvailableException("Runtime");
        }
        return runtime;
    }

    public static final CronService getCronService() {
        if (cron == null) {
            throw new ServiceNotAvailableException("Cron");
        }
        return cron;
    }

    public static final ClientScopeService getClientScopeService() {
        if (clientScope == null) {
            throw new ServiceNotAvailableException("ClientScope");
        }
        return clientScope;
    }

    public static final MetricsService getMetricsService() {
        if (metrics == null) {
            throw new ServiceNotAvailableException("Metrics");
        }
        return metrics;
    }

    public static final XmlRpcService getXmlRpcService() {
        if (xmlrpc == null) {
            throw new ServiceNotAvailableException("XML-RPC");
        }
        return xmlrpc;
    }

    public static final JaxRsService getJaxRsService() {
        if (jaxRs == null) {
            throw new ServiceNotAvailableException("JAX-RS");
        }
        return jaxRs;
    }

    public static final GraphingService getGraphingService() {
        if (graphing == null) {
            throw new ServiceNotAvailableException("Graphing");
        }
        return graphing;
    }

    /**
     * Independent of getGraphingService: either slot can be set while the other still throws.
     */
    public static final GraphingService getNewGraphingService() {
        if (newGraphing == null) {
            throw new ServiceNotAvailableException("New Graphing");
        }
        return newGraphing;
    }

    /**
     * Returns the field as is, with no availability check; callers must handle null.
     */
    public static final ArchiveDeployService getArchiveDeployService() {
        return archivedeploy;
    }

    public static final RegistryService getRegistryService() {
        return registry;
    }

    public static final LicenseService getLicenseService() {
        return license;
    }

    public static final DocumentService getDocumentService() {
        return docService;
    }

    public static final EventGatewayService getEventProcessorService() {
        return eventService;
    }

    /**
     * ServiceBase.checkLock catches this exception and treats a missing watch service as locking
     * disabled; registerWithWatchService logs it instead.
     */
    public static final WatchService getWatchService() {
        if (watchService == null) {
            throw new ServiceNotAvailableException("WatchService");
        }
        return watchService;
    }

    public static MonitoringService getMonitoringService() {
        if (monitoringService == null) {
            throw new ServiceNotAvailableException("Monitoring");
        }
        return monitoringService;
    }

    public static DotNetService getDotNetService() {
        if (dotNetService == null) {
            throw new ServiceNotAvailableException("DotNet");
        }
        return dotNetService;
    }

    /**
     * Like the other unchecked getters, returns null when no WebSocket service was set.
     */
    public static WebSocketService getWebsocketService() {
        return websocketService;
    }

    private ServiceFactory() {
    }

    /**
     * Qualified with the class name because the parameter shadows the static field.
     */
    public static void setWebsocketService(WebSocketService websocketService) {
        ServiceFactory.websocketService = websocketService;
    }

    public static final void setSecurityService(SecurityService s) {
        security = s;
    }

    public static final void setSchedulerService(SchedulerService s) {
        scheduler = s;
    }

    /**
     * Replacing the logging service does not refresh loggers that services already fetched in
     * start.
     */
    public static final void setLoggingService(LoggingService s) {
        logging = s;
    }

    public static final void setDataSourceService(DataSourceService s) {
        dataSource = s;
    }

    public static final void setMailSpoolService(MailSpoolService s) {
        mail = s;
    }

    public static final void setSolrService(SolrService s) {
        solr = s;
    }

    public static final void setDebuggingService(DebuggingService s) {
        debugging = s;
    }

    public static final void setRuntimeService(RuntimeService s) {
        runtime = s;
    }

    public static final void setCronService(CronService s) {
        cron = s;
    }

    public static final void setClientScopeService(ClientScopeService s) {
        clientScope = s;
    }

    public static final void setMetricsService(MetricsService s) {
        metrics = s;
    }

    public static final void setXmlRpcService(XmlRpcService s) {
        xmlrpc = s;
    }

    public static final void setJaxRsService(JaxRsService s) {
        jaxRs = s;
    }

    public static final void setGraphingService(GraphingService s) {
        graphing = s;
    }

    public static final void setNewGraphingService(GraphingService s) {
        newGraphing = s;
    }

    public static final void setArchiveDeployService(ArchiveDeployService s) {
        archivedeploy = s;
    }

    public static final void setRegistryService(RegistryService s) {
        registry = s;
    }

    public static final void setLicenseService(LicenseService s) {
        license = s;
    }

    public static final void setDocumentService(DocumentService s) {
        docService = s;
    }

    public static final void setEventProcessorService(EventGatewayService s) {
        eventService = s;
    }

    /**
     * Setting this to null makes checkLock return false for every service, so config reads and
     * writes stop taking file locks.
     */
    public static final void setWatchService(WatchService s) {
        watchService = s;
    }

    public static void setMonitoringService(MonitoringService s) {
        monitoringService = s;
    }

    public static void setDotNetService(DotNetService s) {
        dotNetService = s;
    }

    /**
     * Sets the listed fields to null; the throwing getters then raise ServiceNotAvailableException
     * until a setter runs again.
     */
    public static final void clear() {
        clientScope = null;
        cron = null;
        dataSource = null;
        debugging = null;
        logging = null;
        mail = null;
        metrics = null;
        runtime = null;
        scheduler = null;
        security = null;
        solr = null;
        xmlrpc = null;
        archivedeploy = null;
        graphing = null;
        newGraphing = null;
        registry = null;
        eventService = null;
        dotNetService = null;
        jaxRs = null;
        websocketService = null;
    }

    /**
     * Unchecked, since the getters that throw it declare no throws clause; name carries the label
     * passed by the getter, e.g. "Logging" or "WatchService", so handlers can report which service
     * is missing.
     */
    public static class ServiceNotAvailableException extends ApplicationException {
        public String name;

        public ServiceNotAvailableException(String name) {
            this.name = name;
        }
    }
}
