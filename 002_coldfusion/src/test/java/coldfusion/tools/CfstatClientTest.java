/*
 * Plays the cfstat listener on a loopback socket to check CfstatClient. The constructor must
 * connect. The listener expects a ping and then a snapshot request on one connection. A server
 * error or an object of an unexpected class must surface as CfstatException.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Talks to a cfstat listener played by the test on the loopback address. */
class CfstatClientTest implements CfstatConstants {
    /**
     * Sent inside a snapshot to check that the client refuses classes it does not expect.
     */
    static class Custom implements Serializable {
    }

    /** Answers one ping and one snapshot request with the given reply. */
    private static ServerSocket listener(Object snapshot, String error) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                // The input stream is built first, and its constructor blocks until the client's
                // stream header arrives, so the client must write its header before waiting for
                // this one.
                ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                assertEquals(COMMAND_PING, in.readInt());
                out.writeInt(STATUS_OK);
                // The ping reply is STATUS_OK followed by an int, 0 here.
                out.writeInt(0);
                out.flush();
                assertEquals(COMMAND_SNAPSHOT, in.readInt());
                if (error != null) {
                    out.writeInt(STATUS_ERROR);
                    out.writeUTF(error);
                } else {
                    out.writeInt(STATUS_OK);
                    out.writeObject(snapshot);
                }
                out.flush();
                // Waits for the client to send or close, which keeps the socket open until
                // destroy(); exceptions are swallowed, so the thread ends quietly.
                in.read();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    void pingThenSnapshot() throws Exception {
        Hashtable data = new Hashtable();
        data.put("PageHits", 12);
        data.put("InstanceName", "cfusion");
        try (ServerSocket server = listener(data, null)) {
            CfstatClient client = new CfstatClient(server.getLocalPort());
            assertEquals(data, client.getMetricData());
            client.destroy();
        }
    }

    @Test
    void serverErrorsAndForeignClassesAreRefused() throws Exception {
        try (ServerSocket server = listener(null, "cfstat disabled")) {
            CfstatClient client = new CfstatClient(server.getLocalPort());
            assertEquals("cfstat disabled", assertThrows(CfstatClient.CfstatException.class, client::getMetricData).getMessage());
            client.destroy();
        }
        Hashtable data = new Hashtable();
        data.put("x", new Custom());
        try (ServerSocket server = listener(data, null)) {
            CfstatClient client = new CfstatClient(server.getLocalPort());
            assertThrows(CfstatClient.CfstatException.class, client::getMetricData);
            client.destroy();
        }
    }

    @Test
    void noListenerMeansServerNotFound() throws Exception {
        int port;
        // The port is closed again before the client is made, so nothing listens there and the
        // constructor itself must fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertThrows(CfstatClient.CFServerNotFoundException.class, () -> new CfstatClient(port));
    }
}
