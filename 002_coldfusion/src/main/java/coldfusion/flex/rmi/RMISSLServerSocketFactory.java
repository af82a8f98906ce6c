/*
 * Builds one TLS context from a keystore file in the constructor and hands out SSL server sockets
 * from it. The sockets' cipher suites and protocols are narrowed only when lists were given.
 */
package coldfusion.flex.rmi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The server side of the Flex assembler's RMI over SSL: server sockets with the key of the given
 * keystore, limited to the given cipher suites and protocols when these are not null.
 */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory {
    private final SSLContext context;
    private final String[] ciphers;
    private final String[] protocols;

    public RMISSLServerSocketFactory(String keystoreFile, char[] keystorePassword, String[] ciphers, String[] protocols) {
        this.ciphers = ciphers;
        this.protocols = protocols;
        try (InputStream in = new FileInputStream(keystoreFile)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The keystore uses the JVM's default type, and the same password opens both the store
            // and its keys.
            keystore.load(in, keystorePassword);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keystore, keystorePassword);
            context = SSLContext.getInstance("TLS");
            // No trust managers or random source are passed, so the JVM defaults apply to both.
            context.init(keys.getKeyManagers(), null, null);
        } catch (Exception e) {
            // Any failure, such as a missing file or a wrong password, becomes this unchecked
            // exception; try-with-resources closes the stream either way.
            throw new SSLInitializationException(e);
        }
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        // A null list keeps the socket's default suites, and the same holds for protocols below.
        if (ciphers != null) {
            socket.setEnabledCipherSuites(ciphers);
        }
        if (protocols != null) {
            socket.setEnabledProtocols(protocols);
        }
        return socket;
    }
}
