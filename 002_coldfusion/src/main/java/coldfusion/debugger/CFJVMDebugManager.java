/*
 * Attaches to this server's own JVM through a JDI socket connector and asks to be told when
 * classes whose names start with "cf" are prepared. A daemon thread then drains the JVM's event
 * queue. Class-prepare events go to the BreakPointManager so that pending breakpoints land in the
 * newly loaded class. Breakpoint events are matched by template path and line to the session
 * holding that breakpoint, which keeps the hitting thread suspended. Sessions live in a concurrent
 * map keyed by a random UUID and are capped at maxSessions; ending a session removes its
 * breakpoints before resuming its stopped thread.
 */
package coldfusion.debugger;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The line debugger's connection to the server's own JVM through its debug agent (JDWP on the
 * debugger port): it is told of each template class as it is loaded, so pending breakpoints get
 * set, and of each breakpoint hit, which stops that request's thread for the session owning the
 * breakpoint.
 */
public class CFJVMDebugManager {
    private final VirtualMachine vm;
    private final BreakPointManager breakPointManager;
    private final Map<String, ClientDebugSession> sessions = new ConcurrentHashMap<>();
    private final int maxSessions;

    public CFJVMDebugManager(String host, int port, int maxSessions) throws Exception {
        this.maxSessions = maxSessions;
        AttachingConnector connector = null;
        // If more than one dt_socket connector is listed, the last one found wins; its default
        // arguments are used, with only hostname and port changed.
        for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors()) {
            if ("dt_socket".equals(c.transport().name()))
                connector = c;
        }
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("hostname").setValue(host);
        args.get("port").setValue(String.valueOf(port));
        // Attaching fails here when nothing is listening on the port.
        vm = connector.attach(args);
        // template classes are named "cf…" (NeoTranslator.className)
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter("cf*");
        // Only the loading thread is suspended while breakpoints are placed, so other requests
        // keep running; the event loop resumes it afterwards.
        prepare.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        prepare.enable();
        breakPointManager = new BreakPointManager(this);
        // The event thread starts last, once vm and breakPointManager are assigned, because
        // handleEvents uses both; events raised before it starts wait in the queue.
        Thread events = new Thread(this::handleEvents, "CF line debugger events");
        // Being a daemon, the loop never keeps the JVM from exiting.
        events.setDaemon(true);
        events.start();
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public BreakPointManager getBreakPointManager() {
        return breakPointManager;
    }

    /** Stopping where a CFML exception is thrown is not offered. */
    public boolean isBreakOnException() {
        return false;
    }

    public ClientDebugSession startSession() throws CFDebuggerExceptions.CFDebuggerException {
        // With maxSessions at 10, an eleventh START fails until some session ends.
        if (sessions.size() >= maxSessions)
            throw new CFDebuggerExceptions.CFDebuggerException("The maximum of " + maxSessions + " debug sessions is reached.");
        // Every session made here is flagged remote.
        ClientDebugSession session = new ClientDebugSession(UUID.randomUUID().toString(), true);
        sessions.put(session.getSessionId(), session);
        return session;
    }

    public void endSession(String sessionId) {
        // Removing the session first means a second STOP for the same id finds nothing and does
        // nothing.
        ClientDebugSession session = sessions.remove(sessionId);
        if (session != null) {
            // Breakpoints are removed before the resume so the released thread does not stop again
            // on one of this session's lines.
            session.removeAllBreakpoints(vm);
            session.resume();
        }
    }

    public ClientDebugSession getDebugSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** The session, other than excludeSession, that has a breakpoint on the line; null when none. */
    public ClientDebugSession getClientSession(String cfmlPath, int lineNum, String excludeSession, boolean includePending) {
        for (ClientDebugSession s : sessions.values()) {
            // The first match in the map's order wins; a null excludeSession excludes nothing,
            // since equals(null) is false.
            if (!s.getSessionId().equals(excludeSession) && s.hasBreakpoint(cfmlPath, lineNum, includePending))
                return s;
        }
        return null;
    }

    private void handleEvents() {
        try {
            while (true) {
                EventSet set = vm.eventQueue().remove();
                // Each event set is resumed unless one of its breakpoint events was handed to a
                // session. A class-prepare set is resumed after its breakpoints have been placed.
                boolean resume = true;
                for (Event e : set) {
                    if (e instanceof ClassPrepareEvent) {
                        ClassPrepareEvent p = (ClassPrepareEvent) e;
                        if (p.referenceType() instanceof ClassType)
                            breakPointManager.setBreakpointsOnClassPrepare(p.referenceType().name(), (ClassType) p.referenceType());
                    } else if (e instanceof BreakpointEvent) {
                        BreakpointEvent b = (BreakpointEvent) e;
                        // the line the breakpoint was set for: the line table of a page is not in code order,
                        // so the line JDI finds again for the event's place can be an earlier one
                        Location loc = ((BreakpointRequest) b.request()).location();
                        String path = loc.sourcePath();
                        // Passing no exclusion and no pending entries means only a breakpoint
                        // actually set counts; a hit on a line that no session holds is simply
                        // resumed.
                        ClientDebugSession session = getClientSession(path, loc.lineNumber(), null, false);
                        if (session != null) {
                            session.onBreakpointHit(b.thread(), path, loc.lineNumber());
                            resume = false;
                        }
                    } else if (e instanceof VMDisconnectEvent) {
                        // Returns without resuming anything, because the target JVM is gone.
                        return;
                    }
                }
                if (resume)
                    set.resume();
            }
        } catch (Exception e) {
            // Any JDI failure is logged and ends the loop, so no more events are handled for this
            // attachment.
            CFDebuggerLogger.log(e);
        }
    }
}
