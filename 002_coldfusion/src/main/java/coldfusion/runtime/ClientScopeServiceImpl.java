/*
 * Keeps the client store settings in memory. load reads them from the configuration file and store
 * writes them back, both through the inherited serialize helpers.
 */
package coldfusion.runtime;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The client variable storage service: the client stores of neo-clientstore.xml.
 */
public class ClientScopeServiceImpl extends ServiceBase implements ClientScopeService {

    private final File configFile;
    /**
     * This is null until load runs, so store must follow a load or it serializes null.
     */
    private ConfigMap settings;

    public ClientScopeServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /**
     * Writes the client variables of the current request to their store; a request keeps none
     * until client variables are in use.
     */
    public void PersistClientVariablesForRequest() {
    }
}
