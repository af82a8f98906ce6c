/*
 * Holds Exchange login settings for WebDAV, recording the given server version at construction.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeLoginInfo;

public class WebDAVLoginInfo extends ExchangeLoginInfo {

    public WebDAVLoginInfo(int serverVersion) {
        super();
        setExchangeVersion(serverVersion);
    }
}
