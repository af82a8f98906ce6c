/*
 * A monitoring service whose checks all answer false and whose settings are an empty map, so
 * callers see every monitoring feature switched off.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.monitor.MonitoringService;
import coldfusion.server.ServiceBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The monitoring service of the standard edition, which has no server monitor: monitoring is
 * off and requests are never refused by it.
 */
public class StandardMonitoringServiceImpl extends ServiceBase implements MonitoringService {
    private final File config;

    public StandardMonitoringServiceImpl(File config) {
        this.config = config;
    }

    public boolean isMonitoringEnabled() {
        return false;
    }

    public boolean isMemoryMonitoringEnabled() {
        return false;
    }

    public boolean isMonitoringServerEnabled() {
        return false;
    }

    public boolean isRejectNewRequestsEnabled() {
        return false;
    }

    public Map getMonitorSettingsInternal() {
        // A new empty map on each call, so a caller that fills it changes nothing here.
        return new HashMap();
    }

    /**
     * Does nothing; no snapshot directory is created.
     */
    public void createSnapshotDir() {
    }
}
