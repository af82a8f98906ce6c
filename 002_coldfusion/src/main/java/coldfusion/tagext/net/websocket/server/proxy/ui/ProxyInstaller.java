/*
 * Abstract contract for one web server's proxy setup; the configuration frame calls
 * installProxyModule and, only when it returns true, extractProxy, while removeProxy undoes both.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

/**
 * Configures one kind of web server for the WebSocket proxy: writes its config, copies the
 * proxy modules next to it, and takes both away again.
 */
public abstract class ProxyInstaller {

	abstract void extractProxy(WSProxyInfo proxyInfo) throws Exception;

	abstract boolean installProxyModule(WSProxyInfo proxyInfo) throws Exception;

	abstract boolean removeProxy(WSProxyInfo proxyInfo) throws Exception;
}
