/*
 * Makes client sockets for RMI over SSL from the JVM's default SSL socket factory, so the default
 * trust settings apply.
 */
package coldfusion.flex.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/** The client side of the Flex assembler's RMI over SSL: sockets of the default SSL context. */
public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
    /**
     * Serializable because RMI sends the client factory to callers along with the remote
     * reference.
     */
    private static final long serialVersionUID = 1L;

    public Socket createSocket(String host, int port) throws IOException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }

    public boolean equals(Object o) {
        // All instances are equal and share a class-based hash, so RMI treats any two as the same
        // factory.
        return o instanceof RMISSLClientSocketFactory;
    }

    public int hashCode() {
        return RMISSLClientSocketFactory.class.hashCode();
    }
}
