/*
 * Tests the ice.https connection against a loopback JDK HttpsServer. Its key pair is made by
 * keytool once per class and trusted through a CertificateManager that holds just that
 * certificate. The echo handler returns the method, protocol version and body it received, so each
 * test sees exactly what the client sent. The global certificate manager is static, so it is reset
 * before every test, because one test clears and replaces it. The proxy tests run a small CONNECT
 * proxy on a thread over a ServerSocket.
 */
package ice.https;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import ice.net.proxy.Proxy;
import ice.ssl.CertificateManager;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loopback only: a TLS server with a certificate made by keytool for localhost, and a CONNECT proxy. */
class HttpsURLConnectionTest {
    /**
     * Static so the keystore and server built in startServer are shared by every test.
     */
    @TempDir static Path dir;
    static HttpsServer server;
    static CertificateManager trusting;

    @BeforeAll
    static void startServer() throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String store = dir.resolve("server.p12").toString();
        // keytool runs as a child process and writes a PKCS12 store whose certificate names
        // localhost in its subject alternative name, matching the host in every test URL.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store, "-storepass", "secret").inheritIO().start();
        assertEquals(0, process.waitFor());
        KeyStore keys = KeyStore.getInstance(Path.of(store).toFile(), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and does not ask the
        // client for one.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Answers with what it got: method, protocol version and body.
        server.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getProtocol() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // The length is sent first, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty in-memory store, which then holds only the server's
        // certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        trusting = new CertificateManager(trusted);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void trustTheServer() {
        HttpsURLConnection.setGlobalCertificateManager(trusting);
    }

    static URL url(int port) throws IOException {
        // The handler is passed explicitly, so this URL opens through ice.https rather than the
        // JDK's own https handler.
        return new URL(null, "https://localhost:" + port + "/echo", new HttpsURLStreamHandler());
    }

    static String read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    void opensHttpsUrlThroughTheHandler() throws Exception {
        URLConnection connection = url(server.getAddress().getPort()).openConnection();
        // The default request version is HTTP/1.0 and a GET has no body, hence the trailing space;
        // the JDK server still answers with an HTTP/1.1 status line.
        assertEquals("GET HTTP/1.0 ", read(connection));
        assertEquals("HTTP/1.1 200 OK", connection.getHeaderField(0));
    }

    @Test
    void sendsPostBody() throws Exception {
        URLConnection connection = url(server.getAddress().getPort()).openConnection();
        connection.setDoOutput(true);
        // Writing to the output stream after setDoOutput turns the request into a POST with that
        // body.
        connection.getOutputStream().write("name=value".getBytes(UTF_8));
        assertEquals("POST HTTP/1.0 name=value", read(connection));
    }

    @Test
    void tunnelsThroughProxyWithConnect() throws Exception {
        // Backlog 1: the proxy serves a single connection.
        try (ServerSocket proxySocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> connectRequest = new CompletableFuture<>();
            Thread proxy = new Thread(() -> {
                try (Socket client = proxySocket.accept()) {
                    StringBuilder head = new StringBuilder();
                    // Reads byte by byte until the blank line that ends the request head.
                    while (head.indexOf("\r\n\r\n") == -1) {
                        head.append((char) client.getInputStream().read());
                    }
                    connectRequest.complete(head.toString());
                    // substring(8) skips "CONNECT "; for "CONNECT localhost:12345 HTTP/1.0" this
                    // leaves "localhost:12345", which splits into host and port.
                    String[] target = head.substring(8, head.indexOf(" HTTP/")).split(":");
                    try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                        // One thread per direction, so the TLS handshake and data pass through
                        // unchanged in both directions at once.
                        Thread back = new Thread(() -> pipe(upstream, client));
                        back.start();
                        pipe(client, upstream);
                        back.join();
                    }
                } catch (Exception e) {
                    connectRequest.completeExceptionally(e);
                }
            });
            // A daemon, so a proxy stuck in accept or read cannot keep the JVM running.
            proxy.setDaemon(true);
            proxy.start();
            HttpsURLConnectionSettings settings = new HttpsURLConnectionSettings();
            settings.setProxyResolver(url -> new Proxy("localhost", proxySocket.getLocalPort()));
            settings.setCertificateManager(trusting);
            int port = server.getAddress().getPort();
            assertEquals("GET HTTP/1.0 ", read(new HttpsURLConnection(url(port), settings)));
            // The exact request head expected: HTTP/1.0, one keep-alive header and nothing else.
            assertEquals("CONNECT localhost:" + port + " HTTP/1.0\r\nConnection: keep-alive\r\n\r\n",
                    connectRequest.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void proxyRefusingTheTunnelEndsInIOException() throws Exception {
        try (ServerSocket proxySocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread proxy = new Thread(() -> {
                try (Socket client = proxySocket.accept()) {
                    // The proxy refuses the tunnel with 502 and closes, and the client must fail
                    // with IOException rather than start TLS.
                    client.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes(ISO_8859_1));
                } catch (IOException e) {
                    // the client has gone
                }
            });
            proxy.setDaemon(true);
            proxy.start();
            HttpsURLConnectionSettings settings = new HttpsURLConnectionSettings();
            settings.setProxyResolver(url -> new Proxy("localhost", proxySocket.getLocalPort()));
            URL url = url(server.getAddress().getPort());
            assertThrows(IOException.class, () -> read(new HttpsURLConnection(url, settings)));
        }
    }

    /**
     * Copies until end of stream, then half-closes the other socket so its peer also sees the end;
     * an IOException means either side closed first.
     */
    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // the other side has gone
        }
    }

    @Test
    void certificateManagerGlobalAndPerConnection() throws Exception {
        URL url = url(server.getAddress().getPort());
        // With no global manager the connection falls back to the JDK's default trust.
        HttpsURLConnection.setGlobalCertificateManager(null);
        // The JDK's own trust store does not know the test's certificate.
        assertThrows(IOException.class, () -> read(url.openConnection()));
        HttpsURLConnection perConnection = (HttpsURLConnection) url.openConnection();
        perConnection.setInstanceCertificateManager(trusting);
        assertEquals("GET HTTP/1.0 ", read(perConnection));

        HttpsURLConnection.setGlobalCertificateManager(trusting);
        // A connection opened after the global manager is set reports that manager as its own.
        assertSame(trusting, ((HttpsURLConnection) url.openConnection()).getInstanceCertificateManager());

        // The setters accept any Object but reject anything that is not a CertificateManager, and
        // the earlier values stay in place.
        assertThrows(IllegalArgumentException.class, () -> HttpsURLConnection.setGlobalCertificateManager("manager"));
        assertThrows(IllegalArgumentException.class, () -> perConnection.setInstanceCertificateManager(new Object()));
        assertSame(trusting, HttpsURLConnection.getGlobalCertificateManager());
        assertSame(trusting, perConnection.getInstanceCertificateManager());
    }

    @Test
    void httpsVersionDefault() throws Exception {
        assertEquals("HTTP/1.0", HttpsURLConnectionSettings.getDefaultHttpsVersion());
        // An unknown version is rejected and the default stays HTTP/1.0.
        assertThrows(IllegalArgumentException.class, () -> HttpsURLConnectionSettings.setDefaultHttpsVersion("HTTP/2.5"));
        assertEquals("HTTP/1.0", HttpsURLConnectionSettings.getDefaultHttpsVersion());
        try {
            HttpsURLConnectionSettings.setDefaultHttpsVersion("HTTP/1.1");
            HttpsURLConnectionSettings settings = new HttpsURLConnectionSettings();
            settings.setCertificateManager(trusting);
            assertEquals("GET HTTP/1.1 ", read(new HttpsURLConnection(url(server.getAddress().getPort()), settings)));
        } finally {
            // Clearing the ice.net.httpsVersion system property undoes the HTTP/1.1 default set
            // above for the tests that follow.
            System.clearProperty("ice.net.httpsVersion");
        }
    }

    @Test
    void refusedConnectionEndsInIOException() throws Exception {
        int closedPort;
        // The port is taken from a socket that is closed straight away, so nothing listens on it
        // and connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        URL url = url(closedPort);
        assertThrows(IOException.class, () -> read(url.openConnection()));
    }
}
