/*
 * Holds the settings for one Exchange connection and builds the mailbox URL and the form-login URL
 * from them. Both URLs start from hostAndPort, which joins the protocol, the host and an optional
 * port. getExchangeUrl then adds the application name and the mailbox. Fields are read only when a
 * URL is asked for, so the setters may be called in any order before that. The class is abstract,
 * and ExchangeConnectionFactory picks the protocol from the subclass it receives.
 */
package coldfusion.exchange;

/**
 * The settings of one Exchange connection. The URLs built here are the WebDAV ones
 * (protocol://host[:port]/appname/mailbox/); the web service login overrides them.
 */
public abstract class ExchangeLoginInfo {

    private int exchangeVersion;
    private String exchangeHost;
    private String exchangeAppName = "exchange";
    private String exchangeServerLanguage;
    private String mailBoxName;
    private String mailId;
    private String userPassword;
    /**
     * -1 means no port: hostAndPort then leaves out the :port part, while any other value, 0
     * included, is written into the URL.
     */
    private int port = -1;
    /**
     * Defaults to http; a null protocol makes hostAndPort throw NullPointerException, because the
     * StringBuilder constructor rejects null.
     */
    private String protocol = "http";
    private String proxyHost;
    /**
     * Also uses -1 for not set; nothing in this class reads it.
     */
    private int proxyPort = -1;
    private boolean formBasedAuthentication;
    private String formBasedAuthenticationUrl;

    private String hostAndPort() {
        StringBuilder buf = new StringBuilder(getProtocol());
        // A null host is appended as the text "null" rather than failing.
        buf.append("://").append(getExchangeHost());
        if (port != -1) {
            buf.append(':').append(port);
        }
        return buf.toString();
    }

    /** The mailbox folder URL; the mailbox defaults to the user's own. */
    public String getExchangeUrl() {
        // An empty mailBoxName counts as absent and falls back to mailId; if mailId is also null,
        // the text "null" becomes the mailbox segment.
        String mailbox = mailBoxName != null && mailBoxName.length() > 0 ? mailBoxName : mailId;
        // With port 8443, the default app name, no mailbox name and mailId u, the URL ends in
        // :8443/exchange/u/; with port -1 it ends in the host followed by /exchange/u/.
        return hostAndPort() + "/" + getExchangeAppName() + "/" + mailbox + "/";
    }

    /** The Outlook Web Access form login, unless a URL for it was given. */
    public String getUrlForFormedBasedAuthentication() {
        // Only null selects the built URL: an empty string is returned as it is, unlike the
        // mailbox name above.
        if (formBasedAuthenticationUrl != null) {
            return formBasedAuthenticationUrl;
        }
        return hostAndPort() + "/exchweb/bin/auth/owaauth.dll";
    }

    public int getExchangeVersion() {
        return exchangeVersion;
    }

    public void setExchangeVersion(int exchangeVersion) {
        this.exchangeVersion = exchangeVersion;
    }

    public String getExchangeHost() {
        return exchangeHost;
    }

    public void setExchangeHost(String exchangeHost) {
        this.exchangeHost = exchangeHost;
    }

    public String getExchangeAppName() {
        return exchangeAppName;
    }

    /** A null or empty name keeps the default "exchange". */
    public void setExchangeAppName(String exchangeAppName) {
        if (exchangeAppName != null && exchangeAppName.length() > 0) {
            this.exchangeAppName = exchangeAppName;
        }
    }

    public String getExchangeServerLanguage() {
        return exchangeServerLanguage;
    }

    public void setExchangeServerLanguage(String exchangeServerLanguage) {
        this.exchangeServerLanguage = exchangeServerLanguage;
    }

    public String getMailBoxName() {
        return mailBoxName;
    }

    public void setMailBoxName(String mailBoxName) {
        this.mailBoxName = mailBoxName;
    }

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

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

    public boolean isFormBasedAuthentication() {
        return formBasedAuthentication;
    }

    public void setFormBasedAuthentication(boolean formBasedAuthentication) {
        this.formBasedAuthentication = formBasedAuthentication;
    }

    public String getFormBasedAuthenticationUrl() {
        return formBasedAuthenticationUrl;
    }

    public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
        this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
    }
}
