/*
 * Keeps one ApplicationScope per lower-cased name in a static concurrent map shared by all
 * threads. A scope is created on first use and removed when the application ends, and ending runs
 * the stop listeners around the application's onApplicationEnd.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running applications by name (without regard to case). */
public class ApplicationScopeTracker {
    private static final Map<String, ApplicationScope> applications = new ConcurrentHashMap<String, ApplicationScope>();

    private static String key(String name) {
        // A null name maps to the empty key and so names one application like any other; "MyApp"
        // and "myapp" share one key.
        return name == null ? "" : name.toLowerCase();
    }

    public static ApplicationScope getApplicationScope(String name) {
        return applications.get(key(name));
    }

    /** The application of this name, made when it doesn't run yet (then isNew() is true). */
    public static ApplicationScope getOrCreateApplicationScope(String name) {
        // This fast path takes no lock; the lock and the second lookup below stop two first
        // requests from each making a scope. The isNew flag lives on the shared scope, so any
        // later lookup clears it for every holder.
        ApplicationScope scope = applications.get(key(name));
        if (scope != null) {
            scope.setNew(false);
            return scope;
        }
        synchronized (applications) {
            scope = applications.get(key(name));
            if (scope == null) {
                scope = new ApplicationScope(name);
                applications.put(key(name), scope);
            } else {
                scope.setNew(false);
            }
            return scope;
        }
    }

    /** Ends the application: runs its onApplicationEnd, then forgets it. */
    public static void stopApplication(String name) {
        // The scope is removed before it is ended, so a request arriving meanwhile gets a fresh
        // scope rather than this one.
        ApplicationScope scope = applications.remove(key(name));
        if (scope != null) end(scope);
    }

    /** Ends this application scope (cleanup after a command-line run). */
    public static void cleanUp(ApplicationScope scope) {
        if (scope == null) return;
        // The two-argument remove drops the entry only if it still maps to this very scope, so a
        // newer scope of the same name stays registered.
        applications.remove(key(scope.getName()), scope);
        end(scope);
    }

    private static void end(ApplicationScope scope) {
        EventListeners.beforeApplicationStop(scope);
        AppEventInvoker invoker = scope.getEventInvoker();
        if (invoker != null && invoker.isMethodPresent("onApplicationEnd")) {
            try {
                invoker.onApplicationEnd(new Object[] { scope }, FusionContext.getCurrent());
            } catch (Throwable t) {
                // A failing onApplicationEnd is logged, not thrown, so onApplicationStop below
                // still runs.
                coldfusion.log.CFLogs.APPLICATION_LOG.error(t);
            }
        }
        EventListeners.onApplicationStop(scope);
    }
}
