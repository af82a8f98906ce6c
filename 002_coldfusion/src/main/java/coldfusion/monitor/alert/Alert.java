/*
 * AlertManager calls load with each settings map: the subclass translates the map, the shared keys
 * are read, the subclass reads its own, and the task from getAlertTask is then scheduled or
 * cancelled. The subclass's task drives the state through setActive, setRecovered and
 * setInvalidated and calls the action methods. Every state change goes into the manager's history,
 * so load must have run before any of them, since manager is set there. rejectRequestProcessed
 * ensures that the service is told to reject once and told to accept again once, on recovery,
 * invalidation or disabling.
 */
package coldfusion.monitor.alert;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.Settings;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.Snapshot;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One kind of server alert. A subclass tells when its condition holds (its task runs every
 * getAlertTaskInterval ms); this base keeps the state (active, recovered, invalidated) and does
 * the configured actions: snapshot, notice in the monitor log, killing long requests and
 * rejecting new ones while the alert is active.
 */
public abstract class Alert {
    /**
     * The keys every alert accepts; a subclass returns its own set from allowedConfigurationKeys,
     * which AlertManager.validateSettings checks against lowercased keys.
     */
    protected static final Set baseAllowedConfigKeys = new TreeSet();
    static {
        baseAllowedConfigKeys.add("enabled");
        baseAllowedConfigKeys.add("dumpsnapshot");
        baseAllowedConfigKeys.add("alert_processing_cfc");
        baseAllowedConfigKeys.add("notifyonalert");
        baseAllowedConfigKeys.add("killthreadthreshold");
        baseAllowedConfigKeys.add("killthreadsenabled");
        baseAllowedConfigKeys.add("rejectrequestsenabled");
    }

    protected Logger logger = CFLogs.MONITOR_LOG;

    private boolean enabled;
    private boolean active;
    /**
     * The last state recorded in the history; sendRecoveredNotification reports whichever value it
     * holds.
     */
    private String state = "RECOVERED";
    /**
     * Set by the subclass through setStatusFlag; AlertManager publishes it per alert under the
     * uppercased alert name.
     */
    private int statusFlag;
    private Date activeAt;
    private Date invalidatedAt;
    private boolean dumpSnapshot;
    private boolean notifyOnAlert;
    private boolean killThreadsEnabled;
    private long killThreadThreshold;
    private boolean rejectRequestsEnabled;
    /**
     * True while this alert has asked the monitoring service to reject new requests; it blocks
     * repeated reject calls and lets endRejection undo only a rejection this alert started.
     */
    private boolean rejectRequestProcessed;
    private String alertProcessingCfc;
    /**
     * Filled by killThreads and cleared by setActive, so it holds only the requests aborted during
     * the current activation; null when nothing was killed or killing is off.
     */
    private List killedThreadsList;
    /**
     * Set in load; the state setters call manager.addHistory, so they must not run before the
     * first load.
     */
    private AlertManager manager;

    public abstract String getAlertName();

    public abstract Set allowedConfigurationKeys();

    /**
     * Also called by AlertManager.validateSettings on incoming settings before they are stored.
     */
    protected abstract void translateAlertSettings(Map settings);

    /** Reads the alert's own settings; true when its task must be scheduled again. */
    public abstract boolean loadAlert(Map settings, MonitoringService ms);

    protected abstract Object[] getMessageParameters();

    protected abstract Object[] getMessageParameters(String state);

    protected abstract Runnable getAlertTask();

    protected abstract long getAlertTaskInterval();

    protected abstract ConfigMap defaultValues();

    /** Applies the settings and (re)schedules or cancels the alert's task. */
    void load(Map settings, MonitoringServiceImpl ms, AlertManager manager) {
        this.manager = manager;
        // Runs before the reads below, so any change it makes to the map is what they see.
        translateAlertSettings(settings);
        // Kept so the task is scheduled when the alert turns on, even if loadAlert reports no
        // change.
        boolean wasEnabled = enabled;
        // The alert counts as enabled only while monitoring as a whole is on, whatever its own
        // setting says.
        enabled = ms.isMonitoringEnabled() && Settings.toBooleanValue(settings, "enabled", false);
        dumpSnapshot = Settings.toBooleanValue(settings, "dumpsnapshot", false);
        notifyOnAlert = Settings.toBooleanValue(settings, "notifyonalert", false);
        killThreadsEnabled = Settings.toBooleanValue(settings, "killthreadsenabled", false);
        killThreadThreshold = Settings.toLongValue(settings, "killthreadthreshold", 60000L);
        rejectRequestsEnabled = Settings.toBooleanValue(settings, "rejectrequestsenabled", false);
        alertProcessingCfc = Settings.toStringValue(settings, "alert_processing_cfc", "");
        boolean taskChanged = loadAlert(settings, ms);
        // An alert that stays enabled and whose loadAlert returns false is not scheduled again;
        // one going from disabled to enabled is scheduled whatever loadAlert returns.
        if (enabled && (taskChanged || !wasEnabled)) {
            ms.scheduleTask(getAlertTask(), getAlertTaskInterval());
        } else if (!enabled) {
            ms.cancelTask(getAlertTask());
            // Disabling also lifts a rejection this alert started, so new requests are not refused
            // by an alert whose task no longer runs.
            endRejection();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only the flag; unlike load it neither schedules nor cancels the task.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public int getStatusFlag() {
        return statusFlag;
    }

    protected void setStatusFlag(int statusFlag) {
        this.statusFlag = statusFlag;
    }

    public Date getActiveAt() {
        return activeAt;
    }

    public Date getInvalidatedAt() {
        return invalidatedAt;
    }

    protected List getKilledThreadsList() {
        return killedThreadsList;
    }

    protected boolean isRejectRequestProcessed() {
        return rejectRequestProcessed;
    }

    protected void setActive() {
        active = true;
        activeAt = new Date();
        // Drops the aborted requests of the previous activation.
        killedThreadsList = null;
        state = "ACTIVE";
        manager.addHistory(this, state);
    }

    /** Leaves the active state; new requests are accepted again if this alert refused them. */
    protected void setRecovered() {
        active = false;
        endRejection();
        state = "RECOVERED";
        manager.addHistory(this, state);
    }

    protected void setInvalidated() {
        // Like setRecovered, but it also stamps invalidatedAt and leaves activeAt as it was.
        active = false;
        invalidatedAt = new Date();
        endRejection();
        state = "INVALIDATED";
        manager.addHistory(this, state);
    }

    private void endRejection() {
        // acceptNewRequests is called once per rejection, and never by an alert that did not
        // reject.
        if (rejectRequestProcessed) {
            monitoringService().acceptNewRequests();
            rejectRequestProcessed = false;
        }
    }

    protected void dumpSnapshot() {
        if (dumpSnapshot) {
            Snapshot.dump();
        }
    }

    protected void sendActiveNotification() {
        notifyAlert("ACTIVE");
    }

    protected void sendRecoveredNotification() {
        notifyAlert(state);
    }

    /**
     * Logs a warning only when notifyonalert is set; an alert named N in state ACTIVE with
     * parameters {5, 30} logs "Alert N ACTIVE: 5, 30".
     */
    private void notifyAlert(String state) {
        if (notifyOnAlert) {
            Object[] params = getMessageParameters(state);
            StringBuilder sb = new StringBuilder("Alert ").append(getAlertName()).append(' ').append(state);
            for (int i = 0; i < params.length; i++) sb.append(i == 0 ? ": " : ", ").append(params[i]);
            logger.warn(sb.toString());
        }
    }

    protected void killThreads() {
        if (killThreadsEnabled) {
            // The returned list replaces any earlier one from the same activation.
            killedThreadsList = ActiveRequestMonitor.abortRequestsRunningLongerThan(killThreadThreshold);
        }
    }

    /** The alert's CFC is named in the settings; it is logged, as no CFC runs outside a request here. */
    protected void invokeCFC() {
        if (alertProcessingCfc != null && alertProcessingCfc.length() > 0) {
            logger.info("Alert " + getAlertName() + ": alert processing component " + alertProcessingCfc);
        }
    }

    protected void rejectNewRequests() {
        // A second call while this alert is already rejecting does nothing.
        if (rejectRequestsEnabled && !rejectRequestProcessed) {
            monitoringService().rejectNewRequests();
            rejectRequestProcessed = true;
        }
    }

    /**
     * Cast to the implementation because rejectNewRequests and acceptNewRequests are called on it.
     */
    private static MonitoringServiceImpl monitoringService() {
        return (MonitoringServiceImpl) ServiceFactory.getMonitoringService();
    }
}
