/*
 * Builds the line debugger's error messages from a template path and a line number. All of them
 * share the checked CFDebuggerException type, and only an invalid breakpoint location gets its own
 * subclass. The throw helpers are declared void but always throw, so a call to one ends the
 * caller's current path. createUnresolvedBreakpointLocationException instead returns its exception
 * and leaves it to the caller to throw or report.
 */
package coldfusion.debugger;

/** The errors of the line debugger, each with the template and line it is about. */
public class CFDebuggerExceptions {

    public static class CFDebuggerException extends Exception {
        public CFDebuggerException(String message) {
            super(message);
        }
    }

    /**
     * Having its own type lets a caller tell a line without code apart from other breakpoint
     * failures.
     */
    public static class InvalidBreakpointLocationException extends CFDebuggerException {
        public InvalidBreakpointLocationException(String cfmlPath, int lineNum) {
            super("No code on line " + lineNum + " of " + cfmlPath + " to stop at.");
        }
    }

    public static void throwDebugSessionNotFound(String sessionId) throws CFDebuggerException {
        throw new CFDebuggerException("No debug session " + sessionId + ".");
    }

    public static void throwBreakpointSetByAnotherSessionException(String cfmlPath, int lineNum) throws CFDebuggerException {
        throw new CFDebuggerException("Another debug session has a breakpoint on line " + lineNum + " of " + cfmlPath + ".");
    }

    public static Exception createUnresolvedBreakpointLocationException(String cfmlPath, int lineNum, int column) {
        // Returns the exception instead of throwing it, so the caller chooses whether to throw it
        // or pass it on, for example as a session event.
        return new CFDebuggerException("The breakpoint on line " + lineNum + " of " + cfmlPath + " is not resolved yet.");
    }

    public static void throwCFMLTemplateNotFound(String cfmlPath) throws CFDebuggerException {
        throw new CFDebuggerException("The template " + cfmlPath + " does not exist.");
    }

    public static void throwBreakPointSetFailedException(String cfmlPath, int lineNum) throws CFDebuggerException {
        throw new CFDebuggerException("The breakpoint on line " + lineNum + " of " + cfmlPath + " could not be set.");
    }

    public static void throwBreakpointInInterfaceException(String cfmlPath, int lineNum) throws CFDebuggerException {
        throw new CFDebuggerException("Line " + lineNum + " of " + cfmlPath + " is in an interface, which runs no code.");
    }

    public static void throwInvalidBreakpointLocationException(String cfmlPath, int lineNum, int column) throws InvalidBreakpointLocationException {
        // Throws the subclass, so catch blocks written for InvalidBreakpointLocationException
        // receive it.
        throw new InvalidBreakpointLocationException(cfmlPath, lineNum);
    }
}
