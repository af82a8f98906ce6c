/*
 * Loads and saves the registry settings as a ConfigMap: load reads configFile through
 * ServiceBase.deserialize, and store writes the same map back with serialize.
 */
package coldfusion.tagext.lang;

import coldfusion.server.ConfigMap;
import coldfusion.server.RegistryService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The registry service: the settings of neo-registry.xml for the registry kept in
 * registry/cf.registry.
 */
public class RegistryServiceImpl extends ServiceBase implements RegistryService {

    private final File configFile;
    private final File registryFile;
    /**
     * Null until load runs, so store must come after load.
     */
    private ConfigMap settings;

    public RegistryServiceImpl(File registryFile, File configFile) {
        this.configFile = configFile;
        this.registryFile = registryFile;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }
}
