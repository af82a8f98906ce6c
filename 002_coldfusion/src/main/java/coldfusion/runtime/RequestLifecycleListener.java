/*
 * Keeps one static registry of listeners, which onRequestEnd calls in the order they were added.
 */
package coldfusion.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Code that must run when a request ends (for example releasing what the request held). */
public abstract class RequestLifecycleListener {
    /**
     * Copy-on-write, so a listener may add or remove listeners during onRequestEnd; the loop keeps
     * running over the list as it was.
     */
    private static final List<RequestLifecycleListener> listeners = new CopyOnWriteArrayList<RequestLifecycleListener>();

    public static void addListener(RequestLifecycleListener l) {
        listeners.add(l);
    }

    public static void removeListener(RequestLifecycleListener l) {
        listeners.remove(l);
    }

    /** Tells every listener that a request of the given kind (1 = template request) ended. */
    public static void onRequestEnd(int kind, Object data) {
        for (RequestLifecycleListener l : listeners) {
            try {
                l.requestEnded(kind, data);
            } catch (RuntimeException e) {
                coldfusion.log.CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    protected abstract void requestEnded(int kind, Object data);
}
