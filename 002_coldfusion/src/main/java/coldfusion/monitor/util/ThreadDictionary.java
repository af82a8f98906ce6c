/*
 * Keeps a process-wide map from thread to FusionContextExtraInfo. Only RequestMonitorData's setup
 * and teardown in this package write to it, each for the calling thread. Any thread may read a
 * snapshot.
 */
package coldfusion.monitor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor data of every thread that is running a monitored request, so that the active
 * queries and requests can be listed from another thread.
 */
public class ThreadDictionary {
    private static final ThreadDictionary instance = new ThreadDictionary();

    /**
     * A ConcurrentHashMap, so readers on other threads can iterate while requests add and remove
     * themselves.
     */
    private final Map values = new ConcurrentHashMap();

    public static ThreadDictionary getInstance() {
        return instance;
    }

    void put(RequestMonitorData rmd) {
        // One entry per thread; a repeated put replaces the earlier pair.
        values.put(Thread.currentThread(), new FusionContextExtraInfo(Thread.currentThread(), rmd));
    }

    void remove() {
        values.remove(Thread.currentThread());
    }

    public FusionContextExtraInfo[] getCurrentValues() {
        // An array copy taken at the time of the call; entries may change right after.
        return (FusionContextExtraInfo[]) values.values().toArray(new FusionContextExtraInfo[0]);
    }

    /**
     * Pairs a thread with its request data so that a listing can show both.
     */
    public static class FusionContextExtraInfo {
        private final Thread thread;
        private final RequestMonitorData monitorData;

        FusionContextExtraInfo(Thread thread, RequestMonitorData monitorData) {
            this.thread = thread;
            this.monitorData = monitorData;
        }

        public Thread getThread() {
            return thread;
        }

        public RequestMonitorData getMonitorData() {
            return monitorData;
        }
    }
}
