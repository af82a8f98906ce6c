/*
 * Keeps the archive settings as a ConfigMap, read from and written back to one file through the
 * inherited deserialize and serialize.
 */
package coldfusion.archivedeploy;

import coldfusion.server.ConfigMap;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The archive and deploy service: the archive definitions of neo-archivedeploy.xml.
 */
public class ArchiveDeployServiceImpl extends ServiceBase implements ArchiveDeployService {

    private final File configFile;
    private final String rootDir;
    private ConfigMap settings;

    public ArchiveDeployServiceImpl(File configFile, String rootDir) {
        this.configFile = configFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        // load must run before store, since settings is null until then. A file that does not hold
        // a ConfigMap fails this cast.
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }
}
