/*
 * Holds the alerts in a LinkedHashMap keyed by alert name, with only a TimeoutsAlert registered,
 * so listings and status keep registration order. load takes each alert's settings from the
 * monitoring service's alert settings, stores defaults for a type not there yet, and passes itself
 * in so the alerts can record history. The history is a newest-first list capped at MAX_HISTORY;
 * its methods are synchronized because alert tasks add entries while other callers read or delete
 * them.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server alerts, their settings (one ConfigMap per alert type in the monitor's alert
 * settings) and the history of their state changes.
 */
public class AlertManager {
    /**
     * Once the history holds 100 entries, each new entry pushes out the oldest.
     */
    private static final int MAX_HISTORY = 100;

    private final Map alerts = new LinkedHashMap();
    /**
     * Newest first, because addHistory inserts at index 0.
     */
    private final List history = new ArrayList();

    public AlertManager() {
        Alert timeouts = new TimeoutsAlert();
        alerts.put(timeouts.getAlertName(), timeouts);
    }

    /** Gives every alert its settings, with defaults for a type not configured yet. */
    public void load(MonitoringServiceImpl ms, boolean enabledChanged) {
        Map alertSettings = ms.getAlertSettingsInternal();
        for (Iterator i = alerts.values().iterator(); i.hasNext(); ) {
            Alert alert = (Alert) i.next();
            Map settings = (Map) alertSettings.get(alert.getAlertName());
            if (settings == null) {
                // The defaults are also put into the settings map, so the next load finds them
                // there.
                settings = alert.defaultValues();
                alertSettings.put(alert.getAlertName(), settings);
            }
            alert.load(settings, ms, this);
        }
    }

    public Alert getAlertInstance(String alertType) {
        // Lowercased, so a lookup ignores case as long as alert names are lowercase; a null type
        // finds no alert.
        return (Alert) alerts.get(alertType == null ? null : alertType.toLowerCase());
    }

    public List listValidAlertTypes() {
        return new ArrayList(alerts.keySet());
    }

    /** Refuses an unknown alert type or a setting the alert does not have. */
    public void validateSettings(String alertType, Map settings) {
        Alert alert = getAlertInstance(alertType);
        if (alert == null) {
            throw new IllegalArgumentException("Unknown alert type: " + alertType);
        }
        for (Iterator i = settings.keySet().iterator(); i.hasNext(); ) {
            // Lowercased before the check, so "DumpSnapshot" matches the allowed key dumpsnapshot.
            String key = String.valueOf(i.next()).toLowerCase();
            if (!alert.allowedConfigurationKeys().contains(key)) {
                throw new IllegalArgumentException("Invalid setting " + key + " for alert " + alertType);
            }
        }
        // Runs only after every key has passed the check.
        alert.translateAlertSettings(settings);
    }

    synchronized void addHistory(Alert alert, String state) {
        Map entry = new Struct();
        entry.put("ALERTTYPE", alert.getAlertName());
        entry.put("STATE", state);
        // deleteHistory matches this string together with the type, so a caller must pass the time
        // exactly in this pattern.
        entry.put("ALERTTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        history.add(0, entry);
        if (history.size() > MAX_HISTORY) {
            // The last element is the oldest entry.
            history.remove(history.size() - 1);
        }
    }

    public synchronized List getAlertHistory() {
        // A copy, so a caller can iterate while alerts add entries.
        return new ArrayList(history);
    }

    public synchronized boolean deleteHistory(String alertType, String alertTime) {
        for (Iterator i = history.iterator(); i.hasNext(); ) {
            Map entry = (Map) i.next();
            // Only the first match is removed; two entries of one type made in the same
            // millisecond share a time string.
            if (entry.get("ALERTTYPE").equals(alertType) && entry.get("ALERTTIME").equals(alertTime)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    /** The alerts that are active (or, with false, every alert) with their state. */
    public List getAlertStatus(boolean getActiveAlerts) {
        List result = new ArrayList();
        for (Iterator i = alerts.values().iterator(); i.hasNext(); ) {
            Alert alert = (Alert) i.next();
            if (!getActiveAlerts || alert.isActive()) {
                Map status = new Struct();
                status.put("ALERTTYPE", alert.getAlertName());
                status.put("ENABLED", Boolean.valueOf(alert.isEnabled()));
                status.put("ACTIVE", Boolean.valueOf(alert.isActive()));
                result.add(status);
            }
        }
        return result;
    }

    /** Each alert's warning flag: 1 when it nears its threshold, else 0. */
    public Map getAlertStatusFlags() {
        Map flags = new Struct();
        for (Iterator i = alerts.values().iterator(); i.hasNext(); ) {
            Alert alert = (Alert) i.next();
            flags.put(alert.getAlertName().toUpperCase(), Integer.valueOf(alert.getStatusFlag()));
        }
        return flags;
    }
}
