/*
 * Runs the chain and then, in a finally block so that it happens even after an error, asks the
 * client scope service to persist client variables, but only when a CLIENT scope was registered in
 * the context's hidden scopes.
 */
package coldfusion.filter;

import coldfusion.runtime.ClientScopeService;
import coldfusion.server.ServiceFactory;

/** Stores the request's CLIENT variables once the rest of the chain has run. */
public class ClientScopePersistenceFilter extends FusionFilter {
    public ClientScopePersistenceFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        try {
            next.invoke(context);
        } finally {
            if (context.hiddenScope.get("CLIENT") != null) {
                ClientScopeService service = ServiceFactory.getClientScopeService();
                service.PersistClientVariablesForRequest();
            }
        }
    }
}
