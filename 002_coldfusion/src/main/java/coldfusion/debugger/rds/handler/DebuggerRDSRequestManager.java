package coldfusion.debugger.rds.handler;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import javax.servlet.ServletException;

/**
 * The line debugger's side of DBGREQUEST. The debugger on JDI (BreakPointManager) is not in the
 * build yet, so every request is answered with that error.
 */
public class DebuggerRDSRequestManager {

    public DebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRootDir, int maxSessions) {
    }

    public void processRequest(RdsRequest req, RdsResponse resp) {
        resp.setError(new ServletException("The line debugger is not in this server yet."));
    }
}
