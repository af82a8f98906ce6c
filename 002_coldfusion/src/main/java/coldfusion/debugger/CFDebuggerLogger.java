/*
 * Writes line-debugger messages and throwables to the server log at debug level, each prefixed
 * with "Line debugger: ".
 */
package coldfusion.debugger;

import coldfusion.log.CFLogs;

/** The line debugger's log: debug entries of the server log. */
public class CFDebuggerLogger {

    public static void log(String message) {
        CFLogs.SERVER_LOG.debug("Line debugger: " + message);
    }

    public static void log(Throwable t) {
        CFLogs.SERVER_LOG.debug("Line debugger: " + t.getMessage(), t);
    }
}
