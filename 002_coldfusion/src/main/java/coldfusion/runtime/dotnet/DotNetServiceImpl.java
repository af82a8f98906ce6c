/*
 * Reads the .NET settings from one config file into a map, writes them back, and answers the .NET
 * port and protocol from that map. load fills settings through deserialize, and the getters read
 * from it, so load has to run before getLocalDotnetPort or getProtocol. store writes that same map
 * back to the same file. The output directory is kept apart from the map, and isDotNetObject uses
 * neither.
 */
package coldfusion.runtime.dotnet;

import coldfusion.server.ConfigMap;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The .NET service: the .NET side agent settings of neo-dotnet.xml.
 */
public class DotNetServiceImpl extends ServiceBase implements DotNetService {

    private final File configFile;
    private ConfigMap settings;

    public DotNetServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /**
     * Held only in this field, outside settings, so store never writes it and load never resets
     * it.
     */
    private String outputDir;

    /** The port of the local .NET side agent (neo-dotnet.xml "port"). */
    public int getLocalDotnetPort() {
        // The stored value may be any Number, and intValue truncates it.
        return ((Number) settings.get("port")).intValue();
    }

    /** The protocol to the .NET side (neo-dotnet.xml "protocol"). */
    public String getProtocol() {
        return (String) settings.get("protocol");
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String dir) {
        outputDir = dir;
    }

    /**
     * Whether the object is a proxy of a .NET object made by the Java/.NET bridge.
     */
    public boolean isDotNetObject(Object obj) {
        // Walks from the object's own class up through every superclass; a null object gives no
        // class to start from, so the answer is false.
        for (Class c = obj == null ? null : obj.getClass(); c != null; c = c.getSuperclass()) {
            // The test compares class names rather than Class objects, so it needs no reference to
            // the bridge's class.
            if (c.getName().equals("com.jalvivik.jnbcore.DotNetObjectBase")) {
                return true;
            }
        }
        return false;
    }
}
