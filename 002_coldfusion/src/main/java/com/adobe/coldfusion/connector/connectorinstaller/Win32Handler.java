/*
 * Constructing it runs appcmd once to list the isapiFilters section, and it throws if appcmd is
 * missing or fails.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * Access to the IIS 7+ administration tool that configures sites; creating it fails when the tool
 * isn't there.
 */
public class Win32Handler {
    public Win32Handler() throws ConnectorInstallerException {
        IISWebSites.appcmd("list", "config", "/section:isapiFilters");
    }
}
