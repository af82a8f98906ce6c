/*
 * Counts request timeouts and raises an alert when enough of them fall within a configured
 * interval. loadAlert reads the count and interval settings, sets the task period to half the
 * interval and clears both counters; the task is exposed through getAlertTask and
 * getAlertTaskInterval. Incoming timeouts add to the current-run counter. Each task run checks the
 * sum of the previous and current runs against the threshold, then moves the current count into
 * the previous one. Crossing the threshold triggers snapshot, notification, thread killing, CFC
 * call and request rejection, and falling back below it triggers recovery or invalidation.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.server.ConfigMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TimeoutsAlert extends Alert{

	private int timeoutsCountThreshold;
	private long timeoutsIntervalThreshold;

	public static final int DEFAULT_TIMEOUTS_INTERVAL = 60000;
	public static final int DEFAULT_TIMEOUTS_COUNT = 10;
	
	private TimeoutsAlertTask task;
	/**
	 * The two counters form a sliding window: each covers one task period of half the interval, so
	 * their sum spans about one full interval. For example, an interval of 60000 gives a run every
	 * 30000 ms, and last plus this run cover the last 60 s.
	 */
	private int timeoutsCountInLastRun;
	private int timeoutsCountInThisRun;
	private long taskInterval;

	/**
	 * Holds this alert's two keys plus the base alert keys, and is shared by all instances.
	 */
	private static final Set allowedConfigKeys = new TreeSet();
	static {
		// keys of this set are in lower case for convenience
		allowedConfigKeys.add("timeoutsinterval");
		allowedConfigKeys.add("timeoutscount");
		allowedConfigKeys.addAll(baseAllowedConfigKeys); 
	}

	public TimeoutsAlert() {
		task = new TimeoutsAlertTask();
		timeoutsCountInLastRun = 0;
		timeoutsCountInThisRun = 0;
	}

    public String getAlertName() {
        return "timeoutsalert";
    }

	public Set allowedConfigurationKeys() {
		return allowedConfigKeys;
	}

    protected void translateAlertSettings(Map settings) {
         Settings.translateDouble(settings, "timeoutsinterval");
         Settings.translateDouble(settings, "timeoutscount");
    }

	/**
	 * Returns true when the task period changed or the alert was just disabled, so that the caller
	 * learns the task configuration differs from before.
	 */
	public boolean loadAlert(Map settings, MonitoringService ms) {
		boolean taskConfigChanged = false;

		timeoutsCountThreshold = Settings.toIntValue(settings, "timeoutscount", DEFAULT_TIMEOUTS_COUNT);


		timeoutsIntervalThreshold = Settings.toLongValue(settings, "timeoutsinterval", DEFAULT_TIMEOUTS_INTERVAL);

		// Counts gathered under the old thresholds are dropped so they cannot trigger the alert
		// under the new ones.
		timeoutsCountInLastRun = 0;
		timeoutsCountInThisRun = 0;

		// Halving gives two runs per interval, for example 60000 to 30000; an interval of 1 or 0
		// gives 0, which is raised to 1 ms below.
		long newTaskInterval = timeoutsIntervalThreshold / 2;
		
		// it is perfectly fine to execute the alert task every 1 ms 
		// if user sets timeout interval to 2 ms
		if (newTaskInterval == 0) newTaskInterval = 1;

		// taskInterval is 0 on a fresh instance and the new period is at least 1, so the first
		// load always reports a change.
		if (newTaskInterval != taskInterval) {
			taskConfigChanged = true; 
			taskInterval = newTaskInterval;
		}

		// ensure timeout interval and count are not zero
		if(isEnabled() && ((timeoutsCountThreshold == 0 || timeoutsIntervalThreshold == 0)))
		{
                // With a count of 0 the sum would always be at least the threshold, so every run
                // would fire; with an interval of 0 the task would run every 1 ms. The alert is
                // therefore switched off instead.
                logger.info("Disabling timeouts alert: TIMEOUTS_COUNT_THRESHOLD and TIMEOUTS_INTERVAL_THRESHOLD must be positive non-zero integers.");
				setEnabled(false);
				taskConfigChanged = true;
		}

		return taskConfigChanged;
	}


	protected Object[] getMessageParameters() {
		return new Object[]{new Integer(timeoutsCountThreshold), new Long(timeoutsIntervalThreshold)};
	}

    /**
     * Converts the interval to seconds, so 60000 becomes 60. INVALIDATED adds the invalidation
     * time, and ACTIVE sends the thresholds only. Any other state adds the killed-thread count (0
     * when the list is null) and the reject flag as a string.
     */
    protected Object[] getMessageParameters(String state) {
        Object[] msgParam = null;

        if ("INVALIDATED".equals(state)) {
            msgParam = new Object[]{new Integer(timeoutsCountThreshold), new Long(timeoutsIntervalThreshold / 1000), getInvalidatedAt()};
        } else if ("ACTIVE".equals(state)) {
            msgParam = new Object[]{new Integer(timeoutsCountThreshold), new Long(timeoutsIntervalThreshold / 1000)};
        } else {
            if (getKilledThreadsList() != null) {
                msgParam = new Object[]{new Integer(timeoutsCountThreshold), new Long(timeoutsIntervalThreshold / 1000), new Integer(getKilledThreadsList().size()), Boolean.toString(isRejectRequestProcessed())};
            } else
                msgParam = new Object[]{new Integer(timeoutsCountThreshold), new Long(timeoutsIntervalThreshold / 1000), new Integer(0), Boolean.toString(isRejectRequestProcessed())};
        }
        
        return msgParam;
    }

	protected Runnable getAlertTask() {
		return task;
	}

	protected long getAlertTaskInterval() {
		return taskInterval;
	}

	/**
	 * The result is computed even while disabled; the status flag changes only when enabled. With
	 * a threshold of 10, a windowed sum of 8 or 9 sets flag 1 and returns false, and a sum of 10
	 * or more returns true.
	 */
	public boolean isTimedout() {
		boolean alertStateReached = false;

        if ((timeoutsCountInLastRun + timeoutsCountInThisRun) >= timeoutsCountThreshold) {
            alertStateReached = true;
        }

        if (isEnabled()) {
			// warn once the count reaches 80% of the threshold
			if ((double) timeoutsCountInLastRun + timeoutsCountInThisRun >= 0.8 * timeoutsCountThreshold) {
				setStatusFlag(1);
			} else {
				setStatusFlag(0);
			}
		}

		return alertStateReached;
	}


	/**
	 * Provides default settings.
	 * 
	 * @return default settings.
	 */
	protected ConfigMap defaultValues() {
		// The alert starts disabled, with the 10-timeout and 60000 ms defaults stored as Doubles
		// like the other numeric settings.
		ConfigMap map = new ConfigMap();
		map.put("enabled", Boolean.FALSE);
		map.put("timeoutscount", new Double(DEFAULT_TIMEOUTS_COUNT));
		map.put("timeoutsinterval", new Double(DEFAULT_TIMEOUTS_INTERVAL));

		// default false
		map.put("dumpsnapshot", Boolean.FALSE);
		// default none
		map.put("alert_processing_cfc", "");
		// default false
		map.put("notifyonalert", Boolean.FALSE);

        map.put("killthreadthreshold", new Double(60000));
        map.put("killthreadsenabled", Boolean.FALSE);
        map.put("rejectrequestsenabled", Boolean.FALSE);

		return map;
	}

	/**
	 * Timeouts that occur while disabled are never counted, so re-enabling starts from whatever
	 * the counters held.
	 */
	public void incrementTimeoutsCount() {
		if (isEnabled()) {
			timeoutsCountInThisRun++;
		}
	}

	/**
	 * Runs once per task period and moves the alert between the active, recovered and invalidated
	 * states based on isTimedout and the enabled flag.
	 */
	private class TimeoutsAlertTask implements Runnable {
		public void run() {	
			logger.debug("Checking for timeouts alert...");
			if (isTimedout()) {
                if (isEnabled()) {
			        dumpSnapshot();
			    	// The log line and setActive happen only on the transition into the alert.
			    	// Notification, thread killing, the CFC call and request rejection repeat on
			    	// every run while the count stays over the threshold.
			    	if(!isActive()) {
			    		logger.info("Alert: " + "Timeouts alert state detected. " + timeoutsCountThreshold + " or more requests have timed out in the last " + timeoutsIntervalThreshold + " milliseconds");
			    		setActive();
					}
                    sendActiveNotification();
                    killThreads();
					invokeCFC();
                    rejectNewRequests();
				}
				else if(isActive()){
					logger.info("Alert: " + "Timeouts alert was disabled while active. Server might not have recovered from alert condition.");
                	// An alert that is disabled while still active is marked invalidated instead
                	// of recovered, because the condition was never seen to clear.
                	setInvalidated();
					invokeCFC();
                    sendRecoveredNotification();
				}
			}
            else if(isActive()) {
				logger.info("Alert: " + "Server recovered from timeouts alert state.");
                setRecovered();
				invokeCFC();
                sendRecoveredNotification();
			}

			// Counters shift only while enabled; when disabled they stay frozen, which matches
			// incrementTimeoutsCount ignoring new timeouts.
			if(isEnabled()){
				timeoutsCountInLastRun = timeoutsCountInThisRun;
				timeoutsCountInThisRun = 0;
			}
		}	
	}
}
