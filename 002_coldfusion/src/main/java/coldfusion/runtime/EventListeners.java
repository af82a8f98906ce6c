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
        applicationEventListeners.add(listener);
    }
}
