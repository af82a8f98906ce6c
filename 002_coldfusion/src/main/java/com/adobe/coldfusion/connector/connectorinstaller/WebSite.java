/*
 * An immutable pair of a site name and whether it is the global entry; IISWebSites builds these
 * from appcmd output plus one global site.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * An IIS web site; the global site stands for all sites at once.
 */
public class WebSite {
    private final String siteName;
    private final boolean globalSite;

    public WebSite(String siteName, boolean globalSite) {
        this.siteName = siteName;
        this.globalSite = globalSite;
    }

    public String getSiteName() {
        return siteName;
    }

    public boolean isGlobalSite() {
        return globalSite;
    }
}
