/*
 * Holds the fixed set of server loggers as constants, each fetched once from Logger's shared
 * registry when this class loads. Logger keeps one instance per name, so these are the same
 * objects that any other getLogger call with the same name returns.
 */
package coldfusion.log;

/**
 * The server's own logs.
 */
public final class CFLogs {
    /**
     * Logger strips the "coldfusion." prefix to make the file name. For example, SERVER_LOG writes
     * server.log and RESTSERVICE_LOG writes rest.log.
     */
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application");
    public static final Logger SCHEDULER_LOG = Logger.getLogger("coldfusion.scheduler");
    public static final Logger SECURITY_LOG = Logger.getLogger("coldfusion.security");
    public static final Logger METRICS_LOG = Logger.getLogger("coldfusion.metrics");
    public static final Logger MONITOR_LOG = Logger.getLogger("coldfusion.monitor");
    public static final Logger DOTNET_LOG = Logger.getLogger("coldfusion.dotnet");
    public static final Logger PRINT_LOG = Logger.getLogger("coldfusion.print");
    public static final Logger PDFA2_ARCHIVE_LOG = Logger.getLogger("coldfusion.pdfa2archive");
    public static final Logger RESTSERVICE_LOG = Logger.getLogger("coldfusion.rest");
    public static final Logger WEBSERVICE_LOG = Logger.getLogger("coldfusion.webservice");
    public static final Logger WEBSOCKET_LOG = Logger.getLogger("coldfusion.websocket");
    public static final Logger WEBSOCKETPROXY_LOG = Logger.getLogger("coldfusion.websocketproxy");

    private CFLogs() {
    }
}
