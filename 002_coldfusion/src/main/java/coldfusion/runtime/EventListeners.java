/*
 * Keeps one process-wide list of application event listeners and forwards each start and stop
 * event to every listener in registration order. CopyOnWriteArrayList makes each dispatch walk a
 * snapshot, so a listener added during a dispatch is first called on the next event. An exception
 * thrown by a listener ends the loop, and the listeners after it miss that event.
 */
package coldfusion.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners registered for application events, in their order of registration.
 */
public final class EventListeners {

    private static final List<ApplicationEventListener> applicationEventListeners = new CopyOnWriteArrayList<ApplicationEventListener>();

    private EventListeners() {
    }

    public static void addApplicationEventListener(ApplicationEventListener listener) {
        // Adding the same listener twice makes it receive each event twice.
        applicationEventListeners.add(listener);
    }

    /** The application is about to start: its settings and path are known, its onApplicationStart has not run. */
    public static void beforeApplicationStart(ApplicationScope appScope) {
        for (ApplicationEventListener l : applicationEventListeners) l.beforeApplicationStart(appScope);
    }

    public static void onApplicationStart(ApplicationScope appScope) {
        for (ApplicationEventListener l : applicationEventListeners) l.onApplicationStart(appScope);
    }

    /** The application is about to end: its onApplicationEnd has not run. */
    public static void beforeApplicationStop(ApplicationScope appScope) {
        for (ApplicationEventListener l : applicationEventListeners) l.beforeApplicationStop(appScope);
    }

    public static void onApplicationStop(ApplicationScope appScope) {
        for (ApplicationEventListener l : applicationEventListeners) l.onApplicationStop(appScope);
    }
}
