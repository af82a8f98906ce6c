/*
 * Prepares a request before the rest of the chain runs and finishes it afterwards, whether the
 * chain returns or throws.
 */
package coldfusion.filter;

import coldfusion.runtime.RequestMonitor;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

/**
 * Starts the request's time limit and builds its page context and scopes before the rest of
 * the chain; flushes the output after it.
 */
public class GlobalsFilter extends FusionFilter {
    private final boolean needsFormScope;

    public GlobalsFilter(FusionFilter next, boolean needsFormScope) {
        super(next);
        this.needsFormScope = needsFormScope;
    }

    public void invoke(FusionContext context) throws Throwable {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        // Starts the time limit before the scopes are built, reading the switch and the limit from
        // the runtime service on every request.
        RequestMonitor.startRequest(runtime.timeoutRequests(), runtime.getRequestTimeoutLimit());
        context.SymTab_initForRequest(needsFormScope);
        try {
            next.invoke(context);
        } finally {
            // This runs in finally, so it also happens when a later filter throws; the exception
            // still propagates.
            context.SymTab_finalizeAfterRequest(true);
        }
    }
}
