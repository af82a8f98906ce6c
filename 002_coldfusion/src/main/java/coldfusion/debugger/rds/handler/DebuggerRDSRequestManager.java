/*
 * Dispatches each DBGREQUEST to one CFJVMDebugManager, which is created on first use after
 * LineDebuggerConfig confirms the debugger may start. Every operation except START must name an
 * existing session, or the request fails before the switch. Breakpoint paths are resolved against
 * the context root. GET_VARIABLE finds the page object on the stopped thread's stack and then runs
 * CFDebuggerUtils.getVariable inside the debuggee on that same thread. Any failure, from a bad
 * number to a JDI error, is put on the response with setError instead of being thrown.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debug.LineDebuggerConfig;
import coldfusion.debugger.CFDebuggerExceptions;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.ClientDebugSession;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

/**
 * The line debugger's side of DBGREQUEST; argument 0 is the operation:
 * START (answers a new session id), then with the session id as argument 1:
 * SET_BREAKPOINT template line (answers 1 when set, -1 while the template's class is not loaded
 * yet, 0 when it failed), REMOVE_BREAKPOINT template line, GET_EVENT [wait in ms] (answers the
 * next event: BREAKPOINT template line when a request stopped, BREAKPOINT_SET, BREAKPOINT_FAILED,
 * ERROR message; nothing when none came), GET_VARIABLE expression (its value in the stopped
 * request), RESUME, STOP. A relative template path is taken from the web root. The server's JVM
 * is attached to through its debug agent on the debugger port at the first START.
 */
public class DebuggerRDSRequestManager {
    private final String host;
    private final String ctxRoot;
    private final int port;
    private final int maxSessions;
    private CFJVMDebugManager debugManager;

    public DebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRootDir, int maxSessions) {
        this.host = host;
        // The canonical root is preferred; the plain root is used only when the canonical one is
        // null.
        this.ctxRoot = canonicalCtxRoot != null ? canonicalCtxRoot : ctxRoot;
        this.port = port;
        this.maxSessions = maxSessions;
    }

    public void processRequest(RdsRequest req, RdsResponse resp) {
        try {
            // valueOf turns a missing operation into "NULL", which falls through to the
            // unknown-operation error.
            String op = String.valueOf(req.getMetaString(0)).toUpperCase();
            if (op.equals("START")) {
                // manager() may attach to the JVM here, so the first START fails if the agent is
                // not listening.
                resp.addMetaData(manager().startSession().getSessionId());
                return;
            }
            // Requests other than START also go through manager(), so they too can trigger the
            // attach; a newly created manager has no sessions, so the lookup that follows then
            // fails.
            CFJVMDebugManager mgr = manager();
            String sessionId = req.getMetaString(1);
            ClientDebugSession session = mgr.getDebugSession(sessionId);
            if (session == null)
                CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
            switch (op) {
                case "SET_BREAKPOINT":
                    // A line that is not a number throws NumberFormatException, which is reported
                    // through setError.
                    resp.addMetaData(String.valueOf(mgr.getBreakPointManager().setBreakPoint(sessionId, template(req.getMetaString(2)), Integer.parseInt(req.getMetaString(3)))));
                    break;
                case "REMOVE_BREAKPOINT":
                    mgr.getBreakPointManager().removeBreakpoint(sessionId, template(req.getMetaString(2)), Integer.parseInt(req.getMetaString(3)));
                    break;
                case "GET_EVENT":
                    String wait = req.getMetaString(2);
                    // A missing wait means 0, so the call returns at once.
                    String[] event = session.nextEvent(wait == null ? 0 : Long.parseLong(wait));
                    // When no event has come, the response is empty rather than an error.
                    for (String s : event == null ? new String[0] : event)
                        resp.addMetaData(String.valueOf(s));
                    break;
                case "GET_VARIABLE":
                    resp.addMetaData(evaluate(mgr, session, req.getMetaString(2)));
                    break;
                case "RESUME":
                    session.resume();
                    break;
                case "STOP":
                    mgr.endSession(sessionId);
                    break;
                default:
                    throw new ServletException("Unknown DBGREQUEST operation " + op);
            }
        } catch (Throwable t) {
            resp.setError(t);
        }
    }

    /**
     * Synchronized so that two first requests do not attach twice. If startDebugger or the attach
     * throws, debugManager stays null and the next request tries again.
     */
    private synchronized CFJVMDebugManager manager() throws Exception {
        if (debugManager == null) {
            // This runs first, so a disabled debugger or a missing agent fails before any attach
            // is tried.
            LineDebuggerConfig.getInstance().startDebugger();
            debugManager = new CFJVMDebugManager(host, port, maxSessions);
        }
        return debugManager;
    }

    private String template(String path) throws java.io.IOException {
        File f = new File(path);
        // An absolute path is kept as given; "x/y.cfm" becomes ctxRoot joined with "x/y.cfm",
        // without canonicalizing.
        return (f.isAbsolute() ? f : new File(ctxRoot, path)).getPath();
    }

    /**
     * The expression's value in the page the stopped request runs, evaluated in that request's
     * thread by CFDebuggerUtils.getVariable.
     */
    private static String evaluate(CFJVMDebugManager mgr, ClientDebugSession session, String expression) throws Exception {
        ThreadReference thread = session.getStoppedThread();
        if (thread == null)
            throw new ServletException("No request is stopped in this session.");
        ObjectReference page = null;
        // Frames run from the innermost outward, so the nearest function or page frame wins;
        // reading frames relies on the thread staying suspended as the session's stopped thread.
        for (StackFrame frame : thread.frames()) {
            ObjectReference self = frame.thisObject();
            // A function frame is tested first, so inside a function the page passed as its third
            // argument is used.
            if (self != null && isA(self.referenceType(), "coldfusion.runtime.UDFMethod")) {
                // a function runs on the page it is given (invoke's parent), whose page context holds its LOCAL and ARGUMENTS
                page = (ObjectReference) frame.getArgumentValues().get(2);
            } else if (self != null && isA(self.referenceType(), "coldfusion.runtime.CFPage")) {
                page = self;
            }
            if (page != null)
                break;
        }
        if (page == null)
            throw new ServletException("The stopped request runs no page.");
        // The first loaded class with that name is used, along with its first method named
        // getVariable.
        List<com.sun.jdi.ReferenceType> utils = mgr.getVm().classesByName("coldfusion.debugger.CFDebuggerUtils");
        ClassType type = (ClassType) utils.get(0);
        Method method = type.methodsByName("getVariable").get(0);
        // the strings made in and returned from the stopped VM may be collected while other threads run: asked again
        for (int attempt = 1;; attempt++) {
            try {
                // INVOKE_SINGLE_THREADED resumes only the stopped thread for the call, and that
                // thread is suspended again when the call returns.
                Value v = type.invokeMethod(thread, method, Arrays.asList(page, mgr.getVm().mirrorOf(expression)), ObjectReference.INVOKE_SINGLE_THREADED);
                return ((com.sun.jdi.StringReference) v).value();
            } catch (com.sun.jdi.ObjectCollectedException collected) {
                // Three tries are made in all; the third ObjectCollectedException is passed to the
                // caller.
                if (attempt == 3)
                    throw collected;
            }
        }
    }

    private static boolean isA(com.sun.jdi.ReferenceType type, String name) {
        // Walks the superclasses from the type upward; an interface or array type starts at null
        // and gives false.
        for (ClassType c = type instanceof ClassType ? (ClassType) type : null; c != null; c = c.superclass()) {
            if (c.name().equals(name))
                return true;
        }
        return false;
    }
}
