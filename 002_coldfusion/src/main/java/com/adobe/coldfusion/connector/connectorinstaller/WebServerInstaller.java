/*
 * The base for per-server installers. createObject returns the Apache installer when the code is
 * "Apache" and otherwise throws, naming the server and platform, so IIS and SunJWS configurations
 * fail at this point. Subclasses share the configuration and the resolved application server
 * through the protected fields.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

/**
 * Installs a connector into one web server. createObject picks the installer for the web server
 * of the configuration.
 */
public abstract class WebServerInstaller {
    /**
     * Read by subclasses, and installConnector may write results back into it.
     */
    protected final WebServerInfo info;
    protected final CIJndi appServer;

    protected WebServerInstaller(WebServerInfo info, CIJndi appServer) {
        this.info = info;
        this.appServer = appServer;
    }

    public static WebServerInstaller createObject(WebServerInfo info, CIJndi appServer) throws ConnectorInstallerException {
        if ("Apache".equals(info.getWebServer())) {
            return new ApacheInstaller(info, appServer);
        }
        throw new ConnectorInstallerException(RB.getString(WebServerInstaller.class, "CI.UnsupportedWebServer",
                info.getWebServer(), info.getPlatform()));
    }

    public abstract WebServerState getStateWS();

    /**
     * Writes the connector configuration; restarts the web server when restart is true.
     */
    public abstract void installConnector(boolean restart) throws ConnectorInstallerException;

    public abstract void restartWS() throws WebServerException;
}
