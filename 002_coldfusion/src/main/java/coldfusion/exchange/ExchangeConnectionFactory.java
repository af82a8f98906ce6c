package coldfusion.exchange;

import coldfusion.exchange.webservice.EWSConnection;
import coldfusion.exchange.webservice.EWSLoginInfo;

/**
 * Picks the protocol by the login settings: Exchange Web Services for 2010 and later
 * (EWSLoginInfo), WebDAV for 2003 and 2007.
 */
public class ExchangeConnectionFactory {

    /** Loaded by name while the WebDAV protocol layer is not in the build. */
    private static final String WEBDAV_CONNECTION = "coldfusion.exchange.webdav.WebDAVConnection";

    public static ExchangeConnection createExchangeConnection(ExchangeLoginInfo loginInfo) throws Exception {
        if (loginInfo instanceof EWSLoginInfo) {
            return new EWSConnection(loginInfo);
        }
        return (ExchangeConnection) Class.forName(WEBDAV_CONNECTION)
                .getConstructor(ExchangeLoginInfo.class).newInstance(loginInfo);
    }
}
