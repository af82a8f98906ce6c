package coldfusion.xml.rpc;

import coldfusion.server.ConfigMap;
import coldfusion.server.XmlRpcService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The web service (SOAP) service: the registered web services of neo-xmlrpc.xml, their stubs
 * kept in the stub folder and compiled with the class path given.
 */
public class XmlRpcServiceImpl extends ServiceBase implements XmlRpcService {

    private final File configFile;
    private final String stubDir;
    private ConfigMap settings;

    public XmlRpcServiceImpl(File configFile, String stubDir) {
        this.configFile = configFile;
        this.stubDir = stubDir;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    private String classPath;

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getClassPath() {
        return classPath;
    }
}
