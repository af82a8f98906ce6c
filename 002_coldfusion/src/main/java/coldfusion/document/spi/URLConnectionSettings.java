/*
 * A plain holder of connection values with getters and setters and no checks; every string field
 * starts as null.
 */
package coldfusion.document.spi;

/**
 * How a document's pages and the resources they name are fetched: proxy, credentials, user agent
 * and time out.
 */
public class URLConnectionSettings {
    private String proxyHost;
    /**
     * Defaults to 80 when no port is set; the value is not checked, so 0 or a negative number is
     * kept as given.
     */
    private int proxyPort = 80;
    private String proxyUser;
    /**
     * Proxy and site credentials are kept as strings and returned exactly as set.
     */
    private String proxyPassword;
    private String authUserName;
    private String authPassword;
    private String userAgent;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
