/*
 * Service contract that exposes the WebSocket server's settings to its callers: the feature
 * switches, the plain, SSL and policy ports, the limits and the keystore. It also starts the
 * server for a servlet context and moves an older keystore password onto the current seed.
 */
package coldfusion.server;

import javax.servlet.ServletContext;

/**
 * Settings of the WebSocket server.
 */
public interface WebSocketService extends Service {
    /** Starts the WebSocket server of the web application. */
    void start(ServletContext context) throws ServiceException;

    /**
     * The other switches and ports only matter to callers when this reports the service as
     * enabled.
     */
    boolean isWebSocketServiceEnabled();

    boolean isNormalPortListenerEnabled();

    boolean isProxyEnabled();

    boolean isSSLEnabled();

    boolean isFlashFallBackEnabled();

    boolean isEnterpriseClusterEnabled();

    int getPort();

    int getSSLPort();

    int getFlashPolicyPort();

    int getSocketTimeOut();

    int getMaxFrameSize();

    String getKeyStorePath();

    String getKeyStorePassword();

    /** Re-encrypts a keystore password taken over from an older install with the current seed. */
    void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion);
}
