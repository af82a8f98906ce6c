/*
 * Holds the choices of one connector configuration as plain mutable fields, which the GUI sets and
 * the installer reads; after an install the installer writes appServerWebServerDir back.
 * WEB_SERVERS links each internal code to its display name: getSupportedWebServers goes from code
 * to name, filtered by platform, and getSelectedWebServer goes from name back to code. The
 * platform and instance name are derived from system properties and the instance root.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * One connector configuration: which web server (code "IIS", "Apache" or "SunJWS"), its
 * configuration folder or IIS site, and the application server instance or cluster it sends to.
 */
public class WebServerInfo {
    /**
     * Each row is a code followed by a display name, and the row order is the order of
     * getSupportedWebServers.
     */
    private static final String[][] WEB_SERVERS = { { "IIS", "IIS" }, { "Apache", "Apache" },
            { "SunJWS", "Sun Java System Web Server" } };

    private String webServer = "";
    private String webServerDir = "";
    /**
     * Null until an install records the numbered connector folder it wrote.
     */
    private String appServerWebServerDir;
    private String hostname = "localhost";
    /**
     * Defaults to the running instance, read once when the object is created.
     */
    private String instancename = getRunningInstanceName();
    /**
     * Empty means no cluster; the Apache installer then names its worker after instancename.
     */
    private String clustername = "";
    private Map clusterMap;
    /**
     * Null unless set, and the Apache installer then writes no /cf_scripts alias.
     */
    private String cfscriptsPath;
    private boolean filterPrefix;
    private boolean useIISFilter;
    private boolean ws32 = true;

    public WebServerInfo() {
    }

    public WebServerInfo(String webServer, String webServerDir) {
        this.webServer = webServer;
        this.webServerDir = webServerDir;
    }

    /**
     * The names of the web servers that can be configured on this platform; IIS only on Windows.
     */
    public Vector getSupportedWebServers() {
        Vector names = new Vector();
        for (String[] ws : WEB_SERVERS) {
            if (isSupportedWebServer(ws[0])) {
                names.add(ws[1]);
            }
        }
        return names;
    }

    public boolean isSupportedWebServer(String code) {
        // Every code except IIS is supported everywhere; IIS is supported only where os.name
        // starts with Windows.
        return !code.equals("IIS") || getOSName().startsWith("Windows");
    }

    /**
     * The code of the web server shown under the given name.
     */
    public String getSelectedWebServer(Object name) throws ConnectorInstallerException {
        for (String[] ws : WEB_SERVERS) {
            if (ws[1].equals(name)) {
                return ws[0];
            }
        }
        // An unknown name throws with the name itself as the message, or "null" for null.
        throw new ConnectorInstallerException(String.valueOf(name));
    }

    public String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * The platform name of the connector binaries, such as "intel-win64" or "linux64".
     */
    public String getPlatform() {
        String os = getOSName().toLowerCase();
        // Any os.arch that contains 64 counts as 64-bit, such as amd64 or aarch64.
        boolean is64 = System.getProperty("os.arch").contains("64");
        if (os.startsWith("windows")) {
            return is64 ? "intel-win64" : "intel-win";
        }
        if (os.startsWith("sunos") || os.startsWith("solaris")) {
            return is64 ? "sparc-solaris64" : "sparc-solaris";
        }
        // Mac gets one platform name whatever the architecture, and any OS not matched above is
        // treated as Linux.
        if (os.startsWith("mac")) {
            return "macosx";
        }
        return is64 ? "linux64" : "linux";
    }

    /**
     * The instance this installer runs from: the folder name of the instance root.
     */
    public String getRunningInstanceName() {
        // An instance root of /opt/server/inst1 gives inst1.
        return new File(CIUtil.getInstanceRoot()).getName();
    }

    public boolean isColdFusion() {
        return true;
    }

    public String getWebServer() {
        return webServer;
    }

    public void setWebServer(String webServer) {
        this.webServer = webServer;
    }

    public String getWebServerDir() {
        return webServerDir;
    }

    public void setWebServerDirectory(String dir) {
        this.webServerDir = dir;
    }

    public String getAppServerWebServerDir() {
        return appServerWebServerDir;
    }

    public void setAppServerWebServerDir(String dir) {
        this.appServerWebServerDir = dir;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getInstancename() {
        return instancename;
    }

    public void setInstancename(String instancename) {
        this.instancename = instancename;
    }

    public String getClustername() {
        return clustername;
    }

    public void setClustername(String clustername) {
        this.clustername = clustername;
    }

    public Map getClusterMap() {
        return clusterMap;
    }

    public void setClusterMap(Map clusterMap) {
        this.clusterMap = clusterMap;
    }

    public String getCfscriptsPath() {
        return cfscriptsPath;
    }

    public void setCfscriptsPath(String cfscriptsPath) {
        this.cfscriptsPath = cfscriptsPath;
    }

    public boolean isFilterPrefix() {
        return filterPrefix;
    }

    public void setFilterPrefix(boolean filterPrefix) {
        this.filterPrefix = filterPrefix;
    }

    public boolean isUseIISFilter() {
        return useIISFilter;
    }

    public void setUseIISFilter(boolean useIISFilter) {
        this.useIISFilter = useIISFilter;
    }

    public boolean isWS32() {
        return ws32;
    }

    public void setWS32(boolean ws32) {
        this.ws32 = ws32;
    }
}
