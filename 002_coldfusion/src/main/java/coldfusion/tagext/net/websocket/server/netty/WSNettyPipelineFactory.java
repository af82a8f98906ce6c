/*
 * Netty calls getPipeline once per accepted connection, so each connection gets its own handlers.
 * In secure mode the SSLContext is built on the first connection from the keystore path and
 * password in the WebSocket service. It is then cached and shared by all later pipelines. A bad
 * keystore makes getPipeline throw for that connection.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Pipeline of each WebSocket connection: HTTP decoding of the handshake ("decoder",
 * "aggregator", "encoder", the names MessageHandler replaces after the upgrade) in front of a
 * MessageHandler. The secure listener puts an SSL handler first, built from the keystore set in
 * the WebSocket settings.
 */
public class WSNettyPipelineFactory implements ChannelPipelineFactory {
	private final boolean secure;
	private SSLContext sslContext;

	public WSNettyPipelineFactory(boolean secure) {
		this.secure = secure;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (secure) {
			SSLEngine engine = getSSLContext().createSSLEngine();
			// Server mode means this side answers the TLS handshake instead of starting it.
			engine.setUseClientMode(false);
			// The SSL handler goes first so every handler after it sees decrypted bytes.
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		pipeline.addLast("decoder", new HttpRequestDecoder());
		// The handshake request is aggregated up to 65536 bytes of content, and a larger one fails
		// in the aggregator.
		pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new MessageHandler());
		return pipeline;
	}

	private synchronized SSLContext getSSLContext() throws Exception {
		if (sslContext == null) {
			WebSocketService service = ServiceFactory.getWebsocketService();
			String password = service.getKeyStorePassword();
			// A null password becomes an empty char array, which is used for both the keystore and
			// its keys.
			char[] pass = password == null ? new char[0] : password.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The stream is closed in finally even when loading fails, for example on a wrong
			// password.
			InputStream in = new FileInputStream(service.getKeyStorePath());
			try {
				keyStore.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make JSSE use its defaults.
			context.init(kmf.getKeyManagers(), null, null);
			// The field is set only after init succeeds, so a failure leaves it null and the next
			// connection tries again.
			sslContext = context;
		}
		return sslContext;
	}
}
