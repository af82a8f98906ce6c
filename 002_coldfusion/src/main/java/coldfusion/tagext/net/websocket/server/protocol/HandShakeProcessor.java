/*
 * Builds the HTTP 101 response that accepts a WebSocket upgrade, in one of three handshake styles
 * chosen by the request headers and the parsed version. Sec-WebSocket-Key with version 6 or above
 * gets a SHA-1 based Sec-WebSocket-Accept header. A Key1/Key2 pair gets an MD5 challenge answer in
 * the body, and anything else gets only location and protocol headers. Origin and subprotocol are
 * echoed back when present, and the location always uses the ws scheme.
 */
package coldfusion.tagext.net.websocket.server.protocol;

import coldfusion.log.CFLogs;
import coldfusion.wddx.Base64Encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class HandShakeProcessor {
	
	private static final String UPGRADE_STATUS_MESSAGE_OLD = "WebSocket Protocol Handshake";
	private static final String UPGRADE_STATUS_MESSAGE_NEW = "Switching Protocols";
	
	/**
	 * Appended to the client's Sec-WebSocket-Key before SHA-1 hashing; the client checks the
	 * resulting accept value against the same construction.
	 */
	private static final String SEC_MAGIC_KEY = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	
	public static HttpResponse generateHandShakeResponse(ChannelHandlerContext context, HttpRequest httpRequest, int version) throws NoSuchAlgorithmException {
		CFLogs.WEBSOCKET_LOG.info("In begining of upgrading protocol for welcome request. The Websocket version is " + version);
        // Versions above 3 get the "Switching Protocols" reason text, and older or unknown
        // versions (-1) get the older wording; the status code is 101 in both cases.
        String statusMessage = version > 3 ? UPGRADE_STATUS_MESSAGE_NEW : UPGRADE_STATUS_MESSAGE_OLD;
        HttpResponse lResp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(101, statusMessage));
        lResp.addHeader("Upgrade", "WebSocket");
        lResp.addHeader("Connection", "Upgrade");
        
        String origin = null;
        /*
         * Sec-WebSocket-Origin
         */
        if (httpRequest.containsHeader("Sec-WebSocket-Origin"))
                origin = httpRequest.getHeader("Sec-WebSocket-Origin");
        else
                origin = httpRequest.getHeader("origin");

        if (origin != null) {
        	lResp.addHeader("Sec-WebSocket-Origin", origin);
        }

        String location = "ws://" + httpRequest.getHeader("Host") + httpRequest.getUri();
        
        // Branch order matters: a Sec-WebSocket-Key with a version below 6 and no Key1/Key2 pair
        // falls through to the header-only branch.
        if (httpRequest.containsHeader("Sec-WebSocket-Key") && version >= 6) {
            
        	lResp.addHeader("Sec-WebSocket-Location", location);
            String protocol = null;
            if (httpRequest.containsHeader("Sec-WebSocket-Protocol")) {
               protocol = httpRequest.getHeader("Sec-WebSocket-Protocol");
            } else {
               protocol = httpRequest.getHeader("WebSocket-Protocol");
            }
            if (protocol != null) {
               lResp.addHeader("Sec-WebSocket-Protocol", protocol);
            }
       
            String sec_key = httpRequest.getHeader("Sec-WebSocket-Key");
            sec_key = sec_key + SEC_MAGIC_KEY;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // The key plus the constant is hashed with SHA-1, using the platform default charset
            // for getBytes, and the 20-byte digest is Base64-encoded.
            byte[] secKeyFinal = messageDigest.digest(sec_key.getBytes());
            String finalKey = Base64Encoder.encode(secKeyFinal);
            lResp.addHeader("Sec-WebSocket-Accept", finalKey );
            // The request body is not part of this handshake and is discarded.
            httpRequest.getContent().clear();
            
        } else if (httpRequest.containsHeader("Sec-WebSocket-Key1") && httpRequest.containsHeader("Sec-WebSocket-Key2")) {
            lResp.addHeader("Sec-WebSocket-Location", location);
            String lProtocol = httpRequest.getHeader("Sec-WebSocket-Protocol");
            if (lProtocol != null)
                lResp.addHeader("Sec-WebSocket-Protocol", lProtocol);
            else {
        		lProtocol = httpRequest.getHeader("WebSocket-Protocol");
                if (lProtocol != null)
                	lResp.addHeader("Sec-WebSocket-Protocol", lProtocol);
            }
            String lKey1 = httpRequest.getHeader("Sec-WebSocket-Key1");
            String lKey2 = httpRequest.getHeader("Sec-WebSocket-Key2");
            // key number divided by the count of spaces in the key
            int lA = (int) (Long.parseLong(lKey1.replaceAll("[^0-9]", "")) / lKey1.replaceAll("[^ ]", "").length());
            int lB = (int) (Long.parseLong(lKey2.replaceAll("[^0-9]", "")) / lKey2.replaceAll("[^ ]", "").length());
            // The eight challenge bytes come from the request body, so the body must hold at least
            // eight readable bytes.
            long lC = httpRequest.getContent().readLong();

            ChannelBuffer lInput = ChannelBuffers.buffer(16);
            lInput.writeInt(lA);
            lInput.writeInt(lB);
            lInput.writeLong(lC);

            // The two 32-bit values and the 8-byte challenge make a 16-byte block, and its MD5
            // digest is sent as the response body.
            ChannelBuffer lOutput = ChannelBuffers.wrappedBuffer(MessageDigest.getInstance("MD5").digest(lInput.array()));
            lResp.setContent(lOutput);
        } else {
            // Oldest style: unprefixed WebSocket-Location and WebSocket-Protocol headers with no
            // key computation.
            lResp.addHeader("WebSocket-Location", location);
            String protocol = httpRequest.getHeader("WebSocket-Protocol");
            if (protocol != null) {
            	lResp.addHeader("WebSocket-Protocol", protocol);
            }
        }
        return lResp;
	}
}
