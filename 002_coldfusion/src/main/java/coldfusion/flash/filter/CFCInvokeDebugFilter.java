/*
 * Wraps a component call in a debugging session. The debugger is reset for the AMF debugger before
 * the call, and an exception is recorded and rethrown. In every case the run time and the
 * collected events are stored in the context's debugData before the debugging service is reset
 * again.
 */
package coldfusion.flash.filter;

import coldfusion.debug.Debugger;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

/**
 * Collects the debugging events of one component call with the AMF debugger and hands them to
 * the caller in the invocation context's debugData.
 */
public class CFCInvokeDebugFilter extends FusionFilter {
    private static final int AMF_DEBUGGER = 2;
    private final CFCInvokeContext cfcContext;

    public CFCInvokeDebugFilter(FusionFilter next, CFCInvokeContext cfcContext) {
        super(next);
        this.cfcContext = cfcContext;
    }

    public void invoke(FusionContext context) throws Throwable {
        DebuggingService debugging = ServiceFactory.getDebuggingService();
        debugging.reset(AMF_DEBUGGER);
        long start = System.currentTimeMillis();
        try {
            next.invoke(context);
        } catch (Throwable t) {
            debugging.getDebugger().exception(t);
            throw t;
        } finally {
            Debugger debugger = debugging.getDebugger();
            debugger.executionTime(start, System.currentTimeMillis());
            // This is read in finally, so the caller gets the data even when the call failed.
            cfcContext.debugData = debugger.getData();
            // the caller gets each event's stack as text, not as the server's Java objects it can't make
            for (Object event : (java.util.List) cfcContext.debugData)
                if (((java.util.Map) event).get("StackTrace") != null) ((java.util.Map) event).put("StackTrace", String.valueOf(((java.util.Map) event).get("StackTrace")));
            // Runs last, only after the events have been taken into debugData.
            debugging.reset();
        }
    }
}
