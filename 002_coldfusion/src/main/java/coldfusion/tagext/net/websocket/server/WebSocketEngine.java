/*
 * Starts and stops the WebSocket listeners described by a WebSocketService. When proxy mode is on,
 * start launches only a WSProxyServer. Otherwise it binds a plain Netty listener and a secure one
 * on their configured ports, each with its own pipeline factory flag, and then optionally starts
 * the Flash policy server. stop tears down whatever start created and, when enterprise clustering
 * is enabled, stops the cluster manager. stop reads the stored service, so it must follow a call
 * to start.
 */
package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.netty.WSNettyPipelineFactory;
import coldfusion.tagext.net.websocket.server.proxy.WSProxyServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class WebSocketEngine
{
	private boolean isRunning;
	private Channel serverSocketChannel, serverSecureSocketChannel;
	private static Logger mLog = Logger.getLogger(WebSocketEngine.class);
	private int listenerPort;
	private int sslPort;
	
	private FlashPolicyUpgradeServer policyUpgradeServer;
	
	private WebSocketService webSocketService;
	private WSProxyServer proxyServer;

	/**
	 * isRunning becomes true as soon as any one listener or the proxy is up, so it does not show
	 * whether both the plain and the secure listeners started.
	 */
	public void start(WebSocketService webSocketService) {
		this.webSocketService = webSocketService;

		// if proxy mode is enabled, start proxy and return. We don't create 
		// actual WebSocket server for proxy mode
		if (webSocketService.isProxyEnabled()) {
			proxyServer = new WSProxyServer(webSocketService.getPort());
			proxyServer.start();
			
			CFLogs.SERVER_LOG.info("WebSocket proxy server listens on port: " + webSocketService.getPort());
			isRunning = true;
			return;
		}
		
		// start non-secure WS service
		if (webSocketService.isNormalPortListenerEnabled() && (webSocketService.getPort() != 0)){
			// Each listener gets its own NIO channel factory with cached boss and worker thread
			// pools; stop releases them through the channel's factory.
			ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
			ServerBootstrap bootstrap = new ServerBootstrap(factory);
			bootstrap.setPipelineFactory(new WSNettyPipelineFactory(false));

			listenerPort = webSocketService.getPort();
			try{
				serverSocketChannel = bootstrap.bind(new InetSocketAddress(webSocketService.getPort()));
			}
			catch(ChannelException ex){
				// Only a BindException cause is logged. In every case start returns here, so
				// neither the secure listener nor the Flash policy server is started.
				if(ex.getCause() instanceof BindException){
					CFLogs.SERVER_LOG.info("WebSocket Server could not be started. The assigned port "+listenerPort+" is already in use.");
				}
				return;
			}
			
			// The service timeout is given in seconds and converted to milliseconds, for example
			// 30 becomes 30000.
			serverSocketChannel.getConfig().setConnectTimeoutMillis(webSocketService.getSocketTimeOut()*1000);

			CFLogs.SERVER_LOG.info("WebSocket server listens on port: " + listenerPort);
			isRunning = true;
		}

		//start secure WS service
		if (webSocketService.isSSLEnabled() && (webSocketService.getSSLPort() != 0)){
			ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
			ServerBootstrap bootstrap = new ServerBootstrap(factory);
			bootstrap.setPipelineFactory(new WSNettyPipelineFactory(true));

			sslPort = webSocketService.getSSLPort();
			try{
				serverSecureSocketChannel = bootstrap.bind(new InetSocketAddress(webSocketService.getSSLPort()));
			}
			catch(ChannelException ex){
				if(ex.getCause() instanceof BindException){
					CFLogs.SERVER_LOG.info("WebSocket Server could not be started. The assigned port "+sslPort+" is already in use.");
				}
				return;
			}
			serverSecureSocketChannel.getConfig().setConnectTimeoutMillis(webSocketService.getSocketTimeOut()*1000);

			CFLogs.SERVER_LOG.info("WebSocket  secure (SSL) server listens on port: " + sslPort);
			isRunning = true;
		}

		// listenerPort is still 0 here when the plain listener was skipped; the policy server
		// takes its own listening port from the service.
		if(webSocketService.isFlashFallBackEnabled()){
			this.policyUpgradeServer = new FlashPolicyUpgradeServer(listenerPort);
		}
	}

	public void stop(){
		isRunning = false;

		if(webSocketService.isProxyEnabled()){
			proxyServer.shutdown();
		}
		
		if (serverSocketChannel != null){
			// The channel is closed before its factory's external resources, the executors created
			// in start, are released.
			serverSocketChannel.close();
			serverSocketChannel.getFactory().releaseExternalResources();
		}

		if (serverSecureSocketChannel != null){
			serverSecureSocketChannel.close();
			serverSecureSocketChannel.getFactory().releaseExternalResources();
		}

		if(policyUpgradeServer != null)
			policyUpgradeServer.stopServer();

		// The cluster manager is a singleton, so stopping it here affects every holder of
		// WebSocketClusterManager.getInstance().
		if(webSocketService.isEnterpriseClusterEnabled()){
			WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
			clusterManager.stopCluster();
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

}
