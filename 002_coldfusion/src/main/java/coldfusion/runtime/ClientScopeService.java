package coldfusion.runtime;

import coldfusion.server.Service;

/**
 * Client variables: where they are stored and when they are written back.
 */
public interface ClientScopeService extends Service {
    /** Writes back the client variables that the current request changed. */
    void PersistClientVariablesForRequest();
}
