/*
 * Fails every cfreport with ReportEngineNotAvailableException, after first setting the shared
 * static reportCalled flag that shutdown clears again.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * Stand-in of the cfreport tag: the report engines it drives (report files made by the report
 * builders) are outside programs that this build doesn't hold. The tag records that a report was
 * asked for, so that the server shuts the engine down when it stops, and reports that no engine
 * is there.
 */
public class ReportTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** Set once a page used cfreport; the server then shuts the report engine down on stop. */
    public static volatile boolean reportCalled;

    public int doStartTag() throws JspException {
        onTagStart();
        // The flag is set before the error is raised, so a request whose cfreport failed still
        // counts as having asked for a report.
        reportCalled = true;
        throw new ReportEngineNotAvailableException();
    }

    /** Stops the report engine; with none running, nothing is left to stop. */
    public void shutdown() {
        // Only clears the flag; a later cfreport in any request sets it again, because it is
        // static and shared.
        reportCalled = false;
    }

    /** No report engine is installed. */
    public static class ReportEngineNotAvailableException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
