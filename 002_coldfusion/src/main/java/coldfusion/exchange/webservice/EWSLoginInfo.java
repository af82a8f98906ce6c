package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeLoginInfo;

public class EWSLoginInfo extends ExchangeLoginInfo {

    private static final String EWS_EXCHANGE_ASMX = "/ews/Exchange.asmx";

    /**
     * Only the version is set here; host, protocol and port are read later through the inherited
     * getters.
     */
    public EWSLoginInfo(int serverVersion){
        setExchangeVersion(serverVersion);
    }

    @Override
    public String getExchangeUrl() {
        StringBuilder buf = new StringBuilder(getProtocol());
        buf.append("://");
        buf.append(getExchangeHost());
        // -1 means no port, so the URL keeps the protocol's default; port 8443 adds ":8443" before
        // the path.
        int port = getPort();
        if (port != -1) {
            buf.append(":" + port);
        }
        buf.append(EWS_EXCHANGE_ASMX);

        return buf.toString();

    }

    @Override
    public String getUrlForFormedBasedAuthentication() {

        // A URL that was configured explicitly wins; otherwise the logon page is derived from
        // host, protocol and port.
        if( getFormBasedAuthenticationUrl() != null )
            return getFormBasedAuthenticationUrl();

        StringBuilder buf = new StringBuilder(getProtocol());
        buf.append("://");
        buf.append(getExchangeHost());
        int port = getPort();
        if (port != -1) {
            buf.append(":" + port);
        }
        buf.append("/owa/auth/logon.aspx");

        return buf.toString();        
    }
}
