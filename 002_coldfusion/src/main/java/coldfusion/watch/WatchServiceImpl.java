/*
 * Keeps the watch settings in a ConfigMap read from a config file and drives a Watcher that polls
 * the configured directory. load() must run before start() or any getter, because settings stays
 * null until it is deserialized. Listeners added before the Watcher exists are queued in a list,
 * and startWatcher passes them on when it creates the Watcher; after that, add and remove calls go
 * directly to the Watcher. Each getter reads settings first and falls back to a cached field. The
 * service is itself a Watcher listener and reacts only to its own config file.
 */
package coldfusion.watch;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.LoggingService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WatchService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WatchServiceImpl extends ServiceBase implements WatchService,
        Watcher.Listener
{
    private Watcher watcher = null;

    private String configDir = "";

    private java.io.File configFile = null;

    private ConfigMap settings;

    /**
     * This value is returned when settings holds no "watch.interval" or holds a non-Number there.
     */
    private long interval = 120;

    private boolean watchEnabled = false;

    private String watchExtensions = null;

    /**
     * Holds listeners only while watcher is null; it is emptied once they are handed to a new
     * Watcher.
     */
    private List listeners;

    public WatchServiceImpl(File wconfig, String directory) {
        this.configDir = directory;
        this.configFile = wconfig;
        this.listeners = new ArrayList();
    }

    public void start() throws ServiceException {
        super.start();
        // Relies on settings having been set by load(); without that this line fails.
        settings.setConfigMapListener(this);
        if(isWatchEnabled()) {
            startWatcher();
        }
    }

    public void stop() throws ServiceException {
        super.stop();
        if (watcher != null) {
            watcher.stop();
        }
    }

    public void load() throws ServiceException {
        try {
            this.settings = (ConfigMap) deserialize(this.configFile);
            if (watcher != null) {
                // On a reload while a Watcher exists, the new interval and extensions are pushed
                // to it so they take effect without a restart.
                watcher.setInterval(getInterval());
                watcher.setExtensions(getWatchExtensions());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    public void store() throws ServiceException {
        serialize(this.settings, this.configFile);
    }

    public void addListener(Watcher.Listener listener) {
        if(watcher != null) {
            watcher.addListener(listener);
        }
        else {
            listeners.add(listener);
        }
    }

    public void removeListener(Watcher.Listener listener) {
        if(watcher != null) {
            watcher.removeListener(listener);
        }
        else {
            listeners.remove(listener);
        }
    }

    public void addWatchedDirectory(String watchedDirectory){
        if (watcher != null) {
            // When no Watcher exists yet, the directory is not recorded anywhere.
            watcher.addWatchedDirectory(watchedDirectory);
        }
    }

    public void setSettings(Map settings) throws ServiceException {
        // The map is written to the file and read back, so settings ends up as the deserialized
        // copy rather than the argument.
        serialize(settings, this.configFile);
        load();
    }

    public Map getSettings() {
        return this.settings;
    }

    public long getInterval() {
        Object interval = this.settings.get("watch.interval");
        if (interval != null && interval instanceof Number) {
            // For example, a stored Integer 60 yields 60L and is cached; a String "60" fails the
            // Number check, and the previous cached value is returned.
            this.interval = ((Number) interval).longValue();
        }
        return this.interval;
    }

    public void setInterval(long pollInterval) {
        interval = pollInterval;
        // Stored as a Long so that getInterval's Number check accepts it on the next read.
        this.settings.put("watch.interval", new Long(pollInterval));
        if (watcher != null) {
            watcher.setInterval(interval);
        }
    }

    public String getWatchExtensions() {
        if(this.settings.get("watch.extensions") != null) {
            watchExtensions = this.settings.get("watch.extensions").toString();
        }
        return watchExtensions;
    }

    public void setWatchExtensions(String watchExtensions) {
        this.watchExtensions = watchExtensions;
        this.settings.put("watch.extensions", watchExtensions);
        if(watcher != null) {
            watcher.setExtensions(this.watchExtensions);
        }

    }

    public boolean isWatchEnabled() {
        Object enabled = this.settings.get("watch.watchEnabled");
        if(enabled != null) {
            // The value is parsed from its string form: "TRUE" gives true, while "yes" or "1" give
            // false.
            watchEnabled = Boolean.valueOf(enabled.toString()).booleanValue();
        }
        return watchEnabled;
    }

    public void setWatchEnable(boolean watchEnabled) {
        this.watchEnabled = watchEnabled;
        this.settings.put("watch.watchEnabled", Boolean.valueOf(watchEnabled));
        if(watchEnabled) {
            try {
                // Failures here are logged rather than thrown, so the enabled flag stays saved
                // even if the Watcher does not start.
                startWatcher();
            } catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        } else {
            if (watcher != null) {
                try {
                    // The Watcher instance is kept, so enabling again restarts the same object
                    // with its listeners.
                    watcher.stop();
                } catch (ServiceException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }
    }

    private void startWatcher() throws ServiceException {
        if (watcher == null) {
            // The service passes itself as the Watcher's listener, using the interval and
            // extensions read from settings at this moment.
            watcher = new Watcher(
                    configDir, getInterval(), this, getWatchExtensions());
            if(listeners.size() > 0) {
                for(int i = 0; i < listeners.size(); i++) {
                    Watcher.Listener listener = (Watcher.Listener) listeners.get(i);
                    watcher.addListener(listener);
                }
                // Clearing the queue prevents the same listeners from being handed over again.
                listeners.clear();
            }
        }
        // Reached on every call, so a Watcher that already exists is started again rather than
        // rebuilt.
        watcher.start();
    }

    public boolean isInterested(File modifiedFile) {
        // Only the file name is compared, ignoring case and directory, so any modified file with
        // that name matches.
        return (modifiedFile.getName().equalsIgnoreCase(this.configFile.getName()));
    }
    
    public void registerServices() {
        LoggingService loggingService = ServiceFactory.getLoggingService();
        // Each of the three services is switched to watch mode before it registers itself with
        // this service.
        loggingService.setEnableWatch(true);
        loggingService.registerWithWatchService();
        
        SecurityService securityService = ServiceFactory.getSecurityService();
        securityService.setEnableWatch(true);
        securityService.registerWithWatchService();

        LicenseService licenseService = ServiceFactory.getLicenseService();
        licenseService.setEnableWatch(true);
        licenseService.registerWithWatchService();
    }
}
