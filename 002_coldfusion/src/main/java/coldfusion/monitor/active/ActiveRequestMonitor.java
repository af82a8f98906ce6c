/*
 * Builds Struct maps for the monitor from two registries. Each request in ThreadDictionary's
 * current values becomes a map of thread name, template, URI, method and elapsed time.
 * SessionTracker's session keys become maps of application name and session ID. Stopping works by
 * interrupting a request's thread, found by name or by elapsed time. Each call reads a new
 * snapshot, and nothing is kept between calls.
 */
package coldfusion.monitor.active;

import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What runs now: the monitored requests (from the ThreadDictionary) and the live sessions (from
 * the SessionTracker). Request threads can be stopped by name.
 */
public class ActiveRequestMonitor {

    private static Map toMap(ThreadDictionary.FusionContextExtraInfo info) {
        RequestMonitorData rmd = info.getMonitorData();
        Map map = new Struct();
        map.put("THREADNAME", info.getThread().getName());
        // A null template, URI or method becomes "", so every key holds text. ELAPSEDTIME is the
        // response time as a Long.
        map.put("TEMPLATEPATH", rmd.getTemplatePath() == null ? "" : rmd.getTemplatePath());
        map.put("URI", rmd.getUri() == null ? "" : rmd.getUri());
        map.put("METHOD", rmd.getMethod() == null ? "" : rmd.getMethod());
        map.put("ELAPSEDTIME", Long.valueOf(rmd.getResponseTime()));
        return map;
    }

    public List getAllActiveRequests() {
        List result = new ArrayList();
        ThreadDictionary.FusionContextExtraInfo[] infos = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < infos.length; i++) result.add(toMap(infos[i]));
        return result;
    }

    public Map getRequestQueueStats() {
        Map map = new Struct();
        // REQRUNNING is the number of tracked requests at this moment. REQQUEUED is fixed at 0.
        map.put("REQRUNNING", Long.valueOf(ThreadDictionary.getInstance().getCurrentValues().length));
        map.put("REQQUEUED", Long.valueOf(0));
        return map;
    }

    /** cfthreads are not tracked by the monitor yet: no thread is listed. */
    public Map getCFThreadQueueStats() {
        Map map = new Struct();
        map.put("CFTHREADRUNNING", Long.valueOf(0));
        map.put("CFTHREADQUEUED", Long.valueOf(0));
        return map;
    }

    public List getAllActiveCFThreads() {
        return new ArrayList();
    }

    public List getActiveCFThreads(String requestThreadName) {
        return new ArrayList();
    }

    public Map getCFThreadDetail(String javaThreadName) {
        return new Struct();
    }

    public boolean abortCFThread(String javaThreadName) {
        return false;
    }

    /** Interrupts the request running on the named thread; false if no such request runs. */
    public boolean abortRequest(String threadName) {
        ThreadDictionary.FusionContextExtraInfo[] infos = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].getThread().getName().equals(threadName)) {
                // Only the first thread with the name is interrupted. interrupt sets the thread's
                // flag, and the request ends only where its code checks that flag or blocks
                // interruptibly, so true means the thread was signalled, not that it stopped.
                infos[i].getThread().interrupt();
                return true;
            }
        }
        return false;
    }

    /** Interrupts every request running longer than threshold ms and gives their thread names. */
    public static List abortRequestsRunningLongerThan(long threshold) {
        List killed = new ArrayList();
        ThreadDictionary.FusionContextExtraInfo[] infos = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < infos.length; i++) {
            // The test is strictly longer: with a threshold of 5000, a request at exactly 5000 ms
            // keeps running. Elapsed time is read for each entry as the loop reaches it.
            if (infos[i].getMonitorData().getResponseTime() > threshold) {
                infos[i].getThread().interrupt();
                // The name is listed for every thread that was interrupted, whether or not it
                // actually stops.
                killed.add(infos[i].getThread().getName());
            }
        }
        return killed;
    }

    public List getAllActiveSessions(String cfApplicationName) {
        List result = new ArrayList();
        for (Iterator i = SessionTracker.getSessionKeyObjects(); i.hasNext(); ) {
            SessionKeyObject key = (SessionKeyObject) i.next();
            // A null name lists sessions of every application. Otherwise names match ignoring
            // case, so "Shop" matches "SHOP".
            if (cfApplicationName == null || cfApplicationName.equalsIgnoreCase(key.getAppName())) {
                Map map = new Struct();
                map.put("APPLICATIONNAME", key.getAppName());
                map.put("SESSIONID", key.getSessionId());
                result.add(map);
            }
        }
        return result;
    }

    public int getActiveSessionCount(String cfApplicationName) {
        // Builds the full list of session maps only to count it.
        return getAllActiveSessions(cfApplicationName).size();
    }

    /** Sessions are not tied to a login here, so every live session counts as a user. */
    public int getLoggedInUserCount() {
        return getAllActiveSessions(null).size();
    }
}
