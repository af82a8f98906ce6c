/*
 * A JSP tag that applies request-level settings: setters record or apply values, and doStartTag
 * pushes the output-only flag to the page's CFOutput writer and the debug flag to the debugging
 * service before including the body once. The request timeout takes effect in its setter, not in
 * doStartTag.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.RequestMonitor;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TryCatchFinally;

public final class SettingTag extends GenericTag implements TryCatchFinally, IterationTag {
	
    private boolean outputOnly;
    private boolean debug;
    /**
     * These markers tell an attribute given as false apart from one never given, so an omitted
     * attribute leaves the current state untouched.
     */
    private boolean setOutput;
    private boolean setDebug;

    public SettingTag() {
    }

    public void setEnablecfoutputonly(boolean enablecfoutputonly) {
    	this.outputOnly = enablecfoutputonly;
    	setOutput = true;
    }
    
    public void setShowdebugoutput(boolean showdebugoutput) {
    	this.debug = showdebugoutput;
    	setDebug = true;
    }
    
    public void setCatchexceptionsbypattern(boolean catchExceptionByPattern)
    {
        // No-op.
    }

    public void setRequestTimeout(double timeLimit) {
	// The cast drops any fractional part, so 2.9 becomes 2.
	RequestMonitor.overrideRequestTimeout((long) timeLimit);
        FusionContext.getCurrent().setCfSettingTimeout((long) timeLimit);
    }
    
    public int doStartTag() throws JspException {
    	// With any other writer type, the output-only setting is silently skipped.
    	if (setOutput && out instanceof CFOutput) {
    		((CFOutput) out).enablecfoutputonly(outputOnly);
    	}	
    	if (setDebug) {
    		ServiceFactory.getDebuggingService().setShowdebug(debug);
    	}
    	// The body is evaluated once.
    	return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException
    {
        // The body is never repeated.
        return SKIP_BODY;
    }

    public void doCatch(Throwable t) throws Throwable
    {
        // Rethrowing unchanged passes body errors on to the container.
        throw t;
    }

    public void doFinally()
    {
    }
}
