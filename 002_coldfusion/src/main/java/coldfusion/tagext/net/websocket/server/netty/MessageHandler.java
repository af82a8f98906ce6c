/*
 * Turns one client channel from an HTTP upgrade request into a WebSocket session and routes its
 * traffic. The first HttpRequest is checked, answered with a handshake from HandShakeProcessor,
 * and the channel pipeline is rebuilt around WebSocketFrameDecoder and WebSocketFrameEncoder for
 * the negotiated version. A ClientConnection is then registered with ClientConnectionManager.
 * Later text frames go to WSTaskProcessor, and a close frame or disconnect unregisters the
 * connection. The handshake must come before any frame, and spec_version and clientConnection are
 * per-connection state kept in fields, so each channel needs its own MessageHandler instance.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.HttpTaskHeader;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.tagext.net.websocket.server.protocol.HandShakeProcessor;

import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelState;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamChannelStateEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;

public class MessageHandler extends SimpleChannelUpstreamHandler {

	/**
	 * Supplies the socket timeout in seconds and the maximum frame size in kilobytes, both read
	 * when the handshake is processed.
	 */
	private WebSocketService webSocketService = ServiceFactory.getWebsocketService(); 	
	private AbstractClientConnection clientConnection = null;
	private ChannelHandlerContext channelHandlerContext = null; 
	private static Logger exceptionLogger = Logger.getLogger(MessageHandler.class);

	/**
	 * Stays -1 until parseVersion runs during the handshake. Its value is passed to the frame
	 * codecs, and a value above 3 turns on close-frame handling.
	 */
	private int spec_version = -1;

	public static final HttpResponseStatus PROTOCOLERROR = new HttpResponseStatus(
			403, "Protocol Error");

	@Override
	public void handleUpstream(ChannelHandlerContext context, ChannelEvent event) throws Exception {
		channelHandlerContext = context;
		super.handleUpstream(context, event);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) throws Exception {
		channelHandlerContext = context;
		event.getCause().printStackTrace();
		CFLogs.WEBSOCKET_LOG.info("Connection closed as an exception occurred.");
	}
	
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Before a handshake completes no connection is registered, so there is nothing to
		// unregister and the event is not forwarded.
		if (clientConnection == null)
			return;
		// The task processor is notified while the connection is still registered, and then the
		// connection is removed from the manager by its id.
		WSTaskProcessor.getTaskProcessor().connectionClosed(clientConnection);
		ClientConnectionManager.removeClientConnection(clientConnection.getConnectionId());
		super.channelDisconnected(ctx, e);
		CFLogs.WEBSOCKET_LOG.info("Connection is being disconnected.");
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event)
			throws Exception {
		try {
			channelHandlerContext = context;
			CFLogs.WEBSOCKET_LOG.info("message received from client");
			// Only HTTP requests (the upgrade) and decoded WebSocket frames are handled; any other
			// message type is ignored.
			if (event.getMessage() instanceof HttpRequest) {
				CFLogs.WEBSOCKET_LOG.info("request for new connection. Starting Handshaking process");
				this.processWelcomeRequest(context,
						(HttpRequest) event.getMessage());
				// The timeout is configured in seconds, so a setting of 30 becomes 30000 ms.
				context.getChannel().getConfig().setConnectTimeoutMillis(webSocketService.getSocketTimeOut()*1000);
			} else if (event.getMessage() instanceof WebSocketFrame) {
				// a close frame (type 8) on newer protocol versions ends the connection
				if (((WebSocketFrame) event.getMessage()).getType() == 8 && spec_version > 3 ) {
					// A synthetic CONNECTED state event lets the normal disconnect teardown run
					// for a close frame, and the return keeps the close frame from being processed
					// as data.
					ChannelStateEvent closeEvent = new UpstreamChannelStateEvent(event.getChannel(), ChannelState.CONNECTED, null);
					channelDisconnected(context, closeEvent);
					return;
				}
				CFLogs.WEBSOCKET_LOG.info("websocket request from the client. Request processing is started");
				this.processWebSocketRequest(context, (WebSocketFrame) event.getMessage());
			} else {
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void processWelcomeRequest(ChannelHandlerContext context,
			HttpRequest requestMessage) {
		// Both conditions must hold. A missing Upgrade header compares as not equal and gets the
		// forbidden response.
		if (requestMessage.getMethod() != HttpMethod.GET
				|| !"WebSocket".equalsIgnoreCase(requestMessage
						.getHeader("Upgrade"))) {
			sendForbiddenWelcomeResponse(context);
			return;
		}
		HttpResponse handshakeResponse = null;
		// The version has to be known before the response is built, because it selects the
		// handshake format and later the frame codecs.
		this.spec_version = parseVersion(requestMessage);
		try {
			handshakeResponse = HandShakeProcessor.generateHandShakeResponse(context, requestMessage, this.spec_version);
		} catch (NoSuchAlgorithmException e) {
			exceptionLogger.error("Error while procesing welcome request", e);
			e.printStackTrace();
			context.getChannel().close();
			return;
		}
		// The response is written before the encoder is swapped, so it still passes through the
		// HTTP "encoder" that is installed at this point.
		context.getChannel().write(handshakeResponse);
		CFLogs.WEBSOCKET_LOG.info("Handshake response is sent back to client.");
		ChannelPipeline channelPipeline = context.getChannel().getPipeline();
		channelPipeline.remove("aggregator");
		// The aggregator is dropped and the HTTP codecs are replaced by frame codecs. The frame
		// limit is converted from kilobytes, so 64 gives 65536 bytes.
		channelPipeline.replace("decoder", "cfdecoder", new WebSocketFrameDecoder(webSocketService.getMaxFrameSize()*1024, this.spec_version));
		channelPipeline.replace("encoder", "cfencoder", new WebSocketFrameEncoder(this.spec_version));
		// The connection is registered only after the pipeline switch, so clientConnection is set
		// before the first frame arrives.
		initClientConnection(context, requestMessage);
	}

	private void processWebSocketRequest(ChannelHandlerContext context,
			WebSocketFrame packetData) {
		// Only text frames are forwarded for processing; binary frames are logged and dropped.
		if (packetData.isText()) {
			WSTaskProcessor.getTaskProcessor().processWebSocketRequest(
					clientConnection, packetData.getTextData());
		} else {
			CFLogs.WEBSOCKET_LOG.info("Does not support other data type..");
		}
	}

	private void sendForbiddenWelcomeResponse(ChannelHandlerContext context) {
		HttpResponse errorResponse = new DefaultHttpResponse(
				HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
		errorResponse.setContent(ChannelBuffers.copiedBuffer(
				HttpResponseStatus.FORBIDDEN.toString(), CharsetUtil.UTF_8));

		// Content-Length is the byte count of the UTF-8 copy of the status text placed in the
		// body.
		errorResponse.setHeader("Content-Length", errorResponse
				.getContent().readable());

		ChannelFuture channelFuture = context.getChannel().write(errorResponse);
		// The CLOSE listener shuts the channel once the forbidden response has been written.
		channelFuture.addListener(ChannelFutureListener.CLOSE);
	}

	private void initClientConnection(ChannelHandlerContext context,
			HttpRequest requestMessage) {
		HttpTaskHeader headers = new HttpTaskHeader();
		clientConnection = new ClientConnection(context, headers);
		// The connection is registered first and the same headers object is filled afterwards, so
		// the registered connection sees the values placed below.
		ClientConnectionManager.addClientConnection(clientConnection);

		// Sec-WebSocket-Protocol
		String lSubProt = requestMessage.getHeader("Sec-WebSocket-Protocol");
		headers.put("origin", requestMessage.getHeader("origin"));
		// The location always uses the ws scheme, built from the Host header and the request URI.
		String location = "ws://" + requestMessage.getHeader("Host")+ requestMessage.getUri();
		headers.put("location", location);
		headers.put("path", requestMessage.getUri());
		headers.put("subprot", lSubProt);
		headers.put("host", requestMessage.getHeader("host"));
		clientConnection.setRequestHeader(headers);
	}
	
	private int parseVersion(HttpRequest httpRequest) {
		int version = -1;
		
		// Sec-WebSocket-Version takes precedence, and Sec-WebSocket-Draft is consulted only when
		// it is absent.
		String str_version = httpRequest.getHeader("Sec-WebSocket-Version");
		if (str_version == null) {
			str_version = httpRequest.getHeader("Sec-WebSocket-Draft");
		}
		
		if (str_version != null) {
			try {
				// A header of "13" yields 13. A non-numeric value or no header at all yields -1,
				// which the encoder treats as the Hixie format.
				return Integer.parseInt(str_version);
			} catch(NumberFormatException e) {
				return -1;
			}
		}

		return version;
	}

}
