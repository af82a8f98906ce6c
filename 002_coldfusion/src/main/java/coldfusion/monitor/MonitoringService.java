package coldfusion.monitor;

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
}
