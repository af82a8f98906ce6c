/*
 * Chooses the connection implementation by the runtime type of the login settings and returns it
 * as an ExchangeConnection.
 */
package coldfusion.exchange;

import coldfusion.exchange.webdav.WebDAVConnection;
import coldfusion.exchange.webservice.EWSConnection;
import coldfusion.exchange.webservice.EWSLoginInfo;

/**
 * Picks the protocol by the login settings: Exchange Web Services for 2010 and later
 * (EWSLoginInfo), WebDAV for 2003 and 2007.
 */
public class ExchangeConnectionFactory {

    public static ExchangeConnection createExchangeConnection(ExchangeLoginInfo loginInfo) throws Exception {
        // A null loginInfo fails this instanceof test and is passed to the WebDAV constructor.
        if (loginInfo instanceof EWSLoginInfo) {
            return new EWSConnection(loginInfo);
        }
        return new WebDAVConnection(loginInfo);
    }
}
