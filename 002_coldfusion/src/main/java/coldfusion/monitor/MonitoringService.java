/*
 * Declares what the rest of the server asks of the monitor: on/off flags, the raw settings map and
 * creation of the snapshot directory.
 */
package coldfusion.monitor;

import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.server.Service;

import java.util.Map;

/**
 * The server monitor's settings.
 */
public interface MonitoringService extends Service {
    boolean isMonitoringEnabled();

    boolean isMemoryMonitoringEnabled();

    boolean isMonitoringServerEnabled();

    boolean isRejectNewRequestsEnabled();

    Map getMonitorSettingsInternal();

    void createSnapshotDir();

    /** The server monitor's parts; an edition without the server monitor has none. */
    default AlertManager getAlertManager() {
        return null;
    }

    /**
     * Like getAlertManager, this returns null unless overridden, so callers must check for null
     * before use.
     */
    default QueryMonitor getQueryMonitor() {
        return null;
    }
}
