/*
 * Writes a WDDX config with a free port, builds the WebSocket service from it, registers it with
 * ServiceFactory and starts it, then talks to it over a raw socket. The test performs the HTTP
 * upgrade by hand, then exchanges text frames written by send and parsed by read. It sends a
 * welcome for an application and then a subscribe to a channel that doesn't exist.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.ServiceFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WebSocket service as the server starts it: a browser-like client on loopback. */
class WebSocketServerTest {
    @TempDir
    static Path dir;
    static WebSocketServiceImpl service;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File config = dir.resolve("neo-websocket.xml").toFile();
        Files.write(config.toPath(), ("<wddxPacket version='1.0'><header/><data><struct type='coldfusion.server.ConfigMap'>"
                + "<var name='port'><string>" + port + "</string></var>"
                + "<var name='enableWebsocketOverProxyPort'><boolean value='false'/></var>"
                + "<var name='flashFallBack'><boolean value='false'/></var>"
                + "<var name='logging'><string>debug</string></var>"
                + "<var name='maxFrameSize'><number>1024</number></var>"
                + "<var name='socketTimeout'><number>300</number></var>"
                + "</struct></data></wddxPacket>").getBytes(StandardCharsets.UTF_8));
        service = new WebSocketServiceImpl(config);
        // Registered before start, so code that looks the service up through ServiceFactory finds
        // this instance.
        ServiceFactory.setWebsocketService(service);
        service.start(null);
    }

    @AfterAll
    static void stop() throws Exception {
        service.stop();
    }

    @Test
    void clientIsWelcomedAndToldOfAMissingChannel() throws Exception {
        assertTrue(service.isWebSocketServerRunning());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(("GET /cfusion/cfusion HTTP/1.1\r\nHost: localhost:" + port + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line ending the headers, so no frame bytes
            // are consumed along with them.
            while (!head.toString().endsWith("\r\n\r\n"))
                head.append((char) in.readUnsignedByte());
            assertTrue(head.toString().startsWith("HTTP/1.1 101"), head.toString());
            // The accept value must be the one the WebSocket handshake derives from the key sent
            // above, which proves the server hashed the key.
            assertTrue(head.toString().contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), head.toString());

            send(out, "{\"type\":\"welcome\",\"appName\":\"wsapp\"}");
            String welcome = read(in);
            // The reply key may come in either case, so both spellings pass.
            assertTrue(welcome.contains("\"reqType\":\"welcome\"") || welcome.contains("\"REQTYPE\":\"welcome\""), welcome);

            send(out, "{\"type\":\"subscribe\",\"appName\":\"wsapp\",\"channel\":\"news\"}");
            String refused = read(in);
            assertTrue(refused.contains("Channel 'news' doesn't exist or is not running."), refused);
        }
    }

    /**
     * Client frames must be masked: 0x81 marks a final text frame, and the second byte sets the
     * mask bit over a 7-bit length, so text must stay under 126 bytes. Each byte is XORed with
     * mask[i % 4]; e.g. the 36-byte welcome gives a second byte of 0xA4 and '{' goes out as 0x7A.
     */
    private static void send(OutputStream out, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] mask = { 1, 2, 3, 4 };
        out.write(0x81);
        out.write(0x80 | data.length);
        out.write(mask);
        for (int i = 0; i < data.length; i++)
            out.write(data[i] ^ mask[i % 4]);
        out.flush();
    }

    /**
     * Server frames are unmasked; a length byte of 126 means a 16-bit length follows, and every
     * frame must be a final text frame.
     */
    private static String read(DataInputStream in) throws Exception {
        assertEquals(0x81, in.readUnsignedByte());
        int length = in.readUnsignedByte();
        if (length == 126)
            length = in.readUnsignedShort();
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
