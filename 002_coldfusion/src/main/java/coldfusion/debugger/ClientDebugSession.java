/*
 * Tracks one client's breakpoints as "line:path" strings in two sets, one for set breakpoints and
 * one for pending ones, and passes events to the client through a blocking queue of string arrays.
 * The event thread calls onBreakpointHit, which records the suspended thread and queues a
 * BREAKPOINT event. The request side polls nextEvent and later calls resume, which clears the
 * record before resuming the thread. At most one thread is held at a time. Set membership and
 * stoppedThread changes are synchronized on the session, while the queue needs no lock.
 */
package coldfusion.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.BreakpointRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One IDE's debug session: its breakpoints (set, or pending until their template's class is
 * loaded), the events it has not fetched yet, and the request thread stopped at one of its
 * breakpoints.
 */
public class ClientDebugSession {
    private final String sessionId;
    private final boolean remote;
    private final Set<String> breakpoints = new HashSet<>();
    private final Set<String> pending = new HashSet<>();
    /**
     * The queue is unbounded, so events keep piling up if the client stops polling.
     */
    private final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    /**
     * Declared volatile so that getStoppedThread, which is not synchronized, sees the event
     * thread's latest write.
     */
    private volatile ThreadReference stoppedThread;

    public ClientDebugSession(String sessionId, boolean remote) {
        this.sessionId = sessionId;
        this.remote = remote;
    }

    private static String key(String cfmlPath, int lineNum) {
        return lineNum + ":" + cfmlPath;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** A session of a client on another machine, whose template paths are made canonical here. */
    public boolean isRemoteSession() {
        return remote;
    }

    public synchronized boolean isBreakpointSet(String cfmlPath, int lineNum) {
        return breakpoints.contains(key(cfmlPath, lineNum));
    }

    /** Whether the session has the breakpoint, set or (with includePending) pending. */
    public synchronized boolean hasBreakpoint(String cfmlPath, int lineNum, boolean includePending) {
        String key = key(cfmlPath, lineNum);
        // && binds tighter than ||, so the pending set is consulted only when includePending is
        // true.
        return breakpoints.contains(key) || includePending && pending.contains(key);
    }

    public synchronized void addBreakpoint(String cfmlPath, int lineNum) {
        // Moving a key from pending to set keeps each key in at most one of the two sets.
        pending.remove(key(cfmlPath, lineNum));
        breakpoints.add(key(cfmlPath, lineNum));
    }

    public synchronized void addPendingBreakpoint(String cfmlPath, int lineNum) {
        pending.add(key(cfmlPath, lineNum));
    }

    public void onBPSuccessfullySet(String cfmlPath, int lineNum) {
        CFDebuggerLogger.log("Breakpoint set at " + cfmlPath + ":" + lineNum + " for session " + sessionId);
    }

    /**
     * A pending breakpoint that could not be set when a class of its template was loaded is
     * reported; it stays pending, since a line in a function is set when the function's class
     * loads, after its page's.
     */
    public synchronized void markFailedBP(String cfmlPath, int lineNum) {
        events.add(new String[] {"BREAKPOINT_FAILED", cfmlPath, String.valueOf(lineNum)});
    }

    public void sendBreakpointSetEvent(String cfmlPath, int lineNum, int column) {
        events.add(new String[] {"BREAKPOINT_SET", cfmlPath, String.valueOf(lineNum)});
    }

    public void createExceptionEvent(Exception e) {
        events.add(new String[] {"ERROR", e.getMessage()});
    }

    /** The request thread stopped at a breakpoint of this session; it stays stopped until resume. */
    public void onBreakpointHit(ThreadReference thread, String cfmlPath, int lineNum) {
        synchronized (this) {
            // If another thread hits one of this session's breakpoints while a thread is already
            // held, the new thread is let go at once and no event is queued.
            if (stoppedThread != null && stoppedThread != thread) {
                thread.resume();
                return;
            }
            // The same thread hitting again simply re-records itself and queues another event.
            stoppedThread = thread;
        }
        // The event is queued outside the lock, since the queue is thread-safe.
        events.add(new String[] {"BREAKPOINT", cfmlPath, String.valueOf(lineNum)});
    }

    /** The next event, waiting up to timeout ms; null when none came. */
    public String[] nextEvent(long timeout) throws InterruptedException {
        // A timeout of 0 returns at once with whatever is queued, or null if nothing is.
        return events.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public ThreadReference getStoppedThread() {
        return stoppedThread;
    }

    public void resume() {
        ThreadReference thread;
        synchronized (this) {
            // Taking and clearing the thread under the lock means that two concurrent resumes
            // resume it only once.
            thread = stoppedThread;
            stoppedThread = null;
        }
        // Resuming outside the lock keeps a slow JDI call from blocking onBreakpointHit on the
        // event thread.
        if (thread != null)
            thread.resume();
    }

    public synchronized void removeBreakpoint(String cfmlPath, int lineNum, VirtualMachine vm) {
        breakpoints.remove(key(cfmlPath, lineNum));
        pending.remove(key(cfmlPath, lineNum));
        // The requests are copied so that deleting them does not disturb the list being iterated.
        List<BreakpointRequest> requests = new ArrayList<>(vm.eventRequestManager().breakpointRequests());
        for (BreakpointRequest r : requests) {
            Location loc = r.location();
            try {
                // sourcePath throws when the class carries no source information; such a request
                // is logged and left in place.
                if (loc.lineNumber() == lineNum && loc.sourcePath().equals(cfmlPath))
                    vm.eventRequestManager().deleteEventRequest(r);
            } catch (Exception e) {
                CFDebuggerLogger.log(e);
            }
        }
    }

    public void removeAllBreakpoints(VirtualMachine vm) {
        List<String> all;
        synchronized (this) {
            // Takes a snapshot under the lock, then removes each key through removeBreakpoint,
            // which takes the lock again for each key.
            all = new ArrayList<>(breakpoints);
            all.addAll(pending);
        }
        for (String key : all) {
            int colon = key.indexOf(':');
            removeBreakpoint(key.substring(colon + 1), Integer.parseInt(key.substring(0, colon)), vm);
        }
    }
}
