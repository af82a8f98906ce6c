/*
 * Checks what the WebSocket server puts on the wire without starting the whole server. A dynamic
 * proxy implementing WebSocketService is installed once in ServiceFactory before any test, so the
 * policy server can read its port from it. The Flash test talks to a real loopback socket, and the
 * handshake test feeds a hand-built request to HandShakeProcessor. The frame tests push raw bytes
 * through Netty's decoder and encoder embedders.
 */
package coldfusion.tagext.net.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.netty.WebSocketFrameDecoder;
import coldfusion.tagext.net.websocket.server.netty.WebSocketFrameEncoder;
import coldfusion.tagext.net.websocket.server.protocol.HandShakeProcessor;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the WebSocket server speaks: the RFC 6455 handshake and frames, and the Flash policy file. */
class WebSocketProtocolTest {

    /**
     * Found by opening and closing a ServerSocket on port 0; the proxy reports it from
     * getFlashPolicyPort.
     */
    private static int flashPolicyPort;

    /**
     * The proxy answers by method name: 1024 for getMaxFrameSize and the free port for
     * getFlashPolicyPort; any other method gets 0 if it returns int, false if it returns boolean,
     * and null otherwise.
     */
    @BeforeAll
    static void service() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            flashPolicyPort = free.getLocalPort();
        }
        // frames up to 1024 KB, as neo-websocket.xml gives by default, and a free policy port
        ServiceFactory.setWebsocketService((WebSocketService) Proxy.newProxyInstance(
                WebSocketService.class.getClassLoader(), new Class[] { WebSocketService.class },
                (proxy, method, args) -> method.getName().equals("getMaxFrameSize") ? 1024
                        : method.getName().equals("getFlashPolicyPort") ? flashPolicyPort
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    @Test
    void flashClientsGetThePolicyFile() throws Exception {
        // The client dials flashPolicyPort, not 8575, so the policy listener takes its port from
        // the service; finally stops it even after a failed assertion.
        FlashPolicyUpgradeServer server = new FlashPolicyUpgradeServer(8575);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), flashPolicyPort)) {
            client.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes returns only when the server closes the connection, so the test also
            // needs the server to close after sending the policy.
            String policy = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(policy.startsWith("<cross-domain-policy><allow-access-from domain=\"*\""), policy);
        } finally {
            server.stopServer();
        }
    }

    @Test
    void handshakeAnswersTheKeyOfTheClient() throws Exception {
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/cfusion/cfusion");
        request.setHeader("Host", "localhost:8575");
        request.setHeader("Upgrade", "websocket");
        request.setHeader("Sec-WebSocket-Key", "dGhlIHNhbXBsZSBub25jZQ==");
        request.setHeader("Sec-WebSocket-Protocol", "chat");
        // Sec-WebSocket-Accept is the Base64 of a SHA-1 over the key joined with the fixed
        // WebSocket GUID, so a fixed key always gets the same answer.
        HttpResponse response = HandShakeProcessor.generateHandShakeResponse(null, request, 13);
        assertEquals(101, response.getStatus().getCode());
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", response.getHeader("Sec-WebSocket-Accept"));
        assertEquals("chat", response.getHeader("Sec-WebSocket-Protocol"));
    }

    @Test
    void maskedClientFramesAreReadOnceWhole() {
        byte[] mask = { 0x37, (byte) 0xfa, 0x21, 0x3d };
        byte[] text = "{\"type\":\"welcome\"}".getBytes(StandardCharsets.UTF_8);
        // Byte 0 is 0x81, FIN plus the text opcode; byte 1 is the mask bit ORed with the length,
        // 18 here; then come 4 mask bytes and the payload XORed with mask[i % 4], so 6 + 18 = 24
        // bytes.
        byte[] frame = new byte[6 + text.length];
        frame[0] = (byte) 0x81;
        frame[1] = (byte) (0x80 | text.length);
        System.arraycopy(mask, 0, frame, 2, 4);
        for (int i = 0; i < text.length; i++)
            frame[6 + i] = (byte) (text[i] ^ mask[i % 4]);

        DecoderEmbedder<WebSocketFrame> decoder = new DecoderEmbedder<WebSocketFrame>(new WebSocketFrameDecoder(1024 * 1024, 13));
        // These 5 bytes hold the header and only 3 of the 4 mask bytes, so nothing may come out
        // yet; the rest of the bytes yields one unmasked text frame.
        decoder.offer(ChannelBuffers.wrappedBuffer(frame, 0, 5));
        assertNull(decoder.poll());
        decoder.offer(ChannelBuffers.wrappedBuffer(frame, 5, frame.length - 5));
        WebSocketFrame read = decoder.poll();
        assertEquals(1, read.getType());
        assertEquals("{\"type\":\"welcome\"}", read.getTextData());
    }

    @Test
    void serverFramesCarryTheirLength() {
        EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new WebSocketFrameEncoder(13));
        encoder.offer(new DefaultWebSocketFrame("Hello"));
        ChannelBuffer small = encoder.poll();
        assertEquals(0x81, small.getUnsignedByte(0));
        assertEquals(5, small.getUnsignedByte(1));
        assertEquals("Hello", small.toString(2, 5, StandardCharsets.UTF_8));

        StringBuilder longText = new StringBuilder();
        while (longText.length() < 300)
            longText.append("0123456789");
        encoder.offer(new DefaultWebSocketFrame(longText.toString()));
        ChannelBuffer large = encoder.poll();
        // 300 exceeds the 125 that a 7-bit length can hold, so byte 1 is the marker 126 and bytes
        // 2-3 carry 300, giving 2 + 2 + 300 = 304 bytes; server frames are unmasked, as the bare 5
        // in byte 1 of the short frame shows.
        assertEquals(126, large.getUnsignedByte(1));
        assertEquals(300, large.getUnsignedShort(2));
        assertEquals(304, large.readableBytes());
    }
}
