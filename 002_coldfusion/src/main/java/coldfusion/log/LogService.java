/*
 * Ties the static Logger settings to a service lifecycle. start creates the log directory and
 * points every logger at it, and stop sends records back to standard output. load reads the config
 * file into a ConfigMap and applies its priority as the default level for loggers that have no
 * level of their own. store writes the in-memory map back to the file.
 */
package coldfusion.log;

import coldfusion.server.ConfigMap;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Map;

/**
 * The logging service: sends the server's logs to files in the log directory and reads the
 * default level ("priority": debug, information, warning, error or fatal) from its config file.
 */
public class LogService extends ServiceBase implements LoggingService {
    private final File configFile;
    private final File logDirectory;
    private ConfigMap settings = new ConfigMap();

    public LogService(File configFile, String logDirectory) {
        this.configFile = configFile;
        this.logDirectory = new File(logDirectory);
    }

    public void start() throws ServiceException {
        // The directory must exist before Logger writes there. If it can't be made, Logger's file
        // writes fail and fall back to standard output.
        logDirectory.mkdirs();
        Logger.setDirectory(logDirectory);
        super.start();
        setWatchFile(configFile);
    }

    public void stop() throws ServiceException {
        super.stop();
        // Clearing the directory sends any later records to standard output instead of into the
        // stopped service's folder.
        Logger.setDirectory(null);
    }

    public void load() throws ServiceException {
        // A missing config file leaves the settings empty and the current default priority
        // unchanged.
        if (!configFile.exists())
            return;
        try {
            // settings is replaced before the priority is read, so a bad level still leaves the
            // new map in place. toPriority's IllegalArgumentException, for example on "err",
            // becomes a ServiceException, and the earlier default level stays.
            settings = ConfigMap.toConfigMap(deserialize(configFile));
            Object priority = settings.get("priority");
            if (priority != null)
                Logger.setDefaultPriority(Logger.toPriority(priority.toString()));
        } catch (RuntimeException e) {
            throw new ServiceException(e);
        }
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    public Map getSettings() {
        // This is the live map, not a copy, so changes made through it are exactly what store
        // writes.
        return settings;
    }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    /** The log that a page names by file, e.g. "mylog" for mylog.log. */
    public Logger getUserLog(String logfile) {
        return Logger.getLogger(logfile);
    }

    public String getLogDirectory() {
        return logDirectory.getPath();
    }
}
