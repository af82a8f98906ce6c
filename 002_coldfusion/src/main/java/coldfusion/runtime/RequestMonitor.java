/*
 * Keeps, per thread, the FusionContext that set a limit together with its end time in
 * milliseconds. isRequestTimedOut honours that entry only while the same context is current.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * The time limit of the request the current thread runs. cfsetting requesttimeout sets it; the
 * tags that loop or touch the disk ask isRequestTimedOut and stop the request once it has passed.
 * The limit belongs to the request (its FusionContext): a later request on the same thread has
 * none until it sets its own.
 */
public class RequestMonitor {
    private static final ThreadLocal<Object[]> deadline = new ThreadLocal<>();

    /** From now on the current request may run for the given number of seconds. */
    public static void overrideRequestTimeout(long seconds) {
        // Example: 30 seconds set at time t gives a deadline of t + 30000 ms; each call replaces
        // the earlier entry.
        deadline.set(new Object[] { FusionContext.getCurrent(), Long.valueOf(System.currentTimeMillis() + seconds * 1000L) });
    }

    /** Whether the current request has run past its time limit (false when it has none). */
    public static boolean isRequestTimedOut() {
        Object[] d = deadline.get();
        // The context is compared by identity, and the request counts as timed out only strictly
        // after the deadline.
        return d != null && d[0] == FusionContext.getCurrent() && System.currentTimeMillis() > ((Long) d[1]).longValue();
    }

    /** Starts a request: it gets the server's time limit when requests time out. */
    public static void startRequest(boolean timeoutRequests, long seconds) {
        if (timeoutRequests) overrideRequestTimeout(seconds);
    }
}
