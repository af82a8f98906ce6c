/*
 * Accepts websocket proxy connections on a TCP port using asynchronous NIO. The constructor starts
 * a message handler thread, and run() binds the listener and arms an accept handler. That handler
 * wraps each socket in a ProxyConnection, registers it with the connection manager and starts
 * reading frames capped at the websocket service's max frame size. shutdown() tears down the
 * listener, thread group and connection manager, so it needs run() to have set them first.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

public class WSProxyServer extends Thread {

	/**
	 * Capacity of receivedBuffers, the static queue of received message lists.
	 */
	static int MAX_RECEIVE_BUFFERS = 10000;
	private static WSProxyServer webSocketProxyServerInstance;
	private ServerSocketChannel serverChannel;
	private ArrayBlockingQueue<String> messageQ;
	private AsynchronousChannelGroup group;
	private AsynchronousServerSocketChannel server;
	/**
	 * Bounded at MAX_RECEIVE_BUFFERS lists; once full, inserts block or fail depending on the
	 * queue method the caller uses.
	 */
	static ArrayBlockingQueue<ArrayList<ProxyMessage>> receivedBuffers = new ArrayBlockingQueue<ArrayList<ProxyMessage>>(MAX_RECEIVE_BUFFERS);
	private WSProxyMessageHandler msgHandler;
	private int proxyConnectPort;

	
	public WSProxyServer(int port){
		this.proxyConnectPort = port;					
		this.msgHandler = new WSProxyMessageHandler();
		// The handler thread runs from construction onward, before run() has bound any port.
		this.msgHandler.start();
	}
	/**
	 * Created lazily with the websocket service port on first call; later calls return that same
	 * instance.
	 */
	public static WSProxyServer getWSProxyServerInstance() throws IOException{
		if(webSocketProxyServerInstance == null){
			WebSocketService wsService = ServiceFactory.getWebsocketService();			
			webSocketProxyServerInstance = new WSProxyServer(wsService.getPort());
		}
		return webSocketProxyServerInstance;
	}
	@Override
	public void run() {
		try {
			
			// Completion handlers for accepts and reads execute on threads of this cached pool.
			group = AsynchronousChannelGroup.withThreadPool(Executors.newCachedThreadPool());
			server = AsynchronousServerSocketChannel.open(group);
			
			server.bind(new InetSocketAddress(proxyConnectPort));
			
			CompletionHandler<AsynchronousSocketChannel,Object> onAccept = new CompletionHandler<AsynchronousSocketChannel,Object>(){
				@Override
				public void completed(AsynchronousSocketChannel result, Object attachment) {
					ProxyConnection pConn = new ProxyConnection(result);
					WSProxyConnectionManager.getInstance().addClientConnection(pConn);
					WSProxyMessageReader proxyMsgReader = new WSProxyMessageReader(pConn, ServiceFactory.getWebsocketService().getMaxFrameSize());
					proxyMsgReader.doRead();
					// Accept is re-armed only after the reader starts; without this call only the
					// first client would ever be accepted.
					server.accept(null, this);
				}

				@Override
				public void failed(Throwable exc, Object attachment) {					
					try {
						server.close();
					} catch (IOException e) {
						CFLogs.WEBSOCKETPROXY_LOG.error("Error while listening on websocket proxy port :"+proxyConnectPort);
					}
				}
			};
			// accept returns at once, so run() ends while the group's threads keep serving
			// connections.
			server.accept(null, onAccept);
		} catch (IOException e) {
			CFLogs.WEBSOCKETPROXY_LOG.error("Error while listening on websocket proxy port :"+proxyConnectPort);
		}
	}
	/**
	 * A close failure is ignored so the group and connection manager are still shut down.
	 */
	public void shutdown(){
		try {
			server.close();
		} catch (IOException e) {}
		group.shutdown();
		WSProxyConnectionManager.getInstance().shutdown();
	}
	
	public static void main(String[] args) {
		
		try {
			// Runs against fixed port 81; srv.run executes on the wrapping thread.
			WSProxyServer srv = new WSProxyServer(81);			
			new Thread(srv).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
