/*
 * Stand-in for the HTTP protocol handler of the socket server of LiveCycle Data Services, which no
 * registry serves: only what the ColdFusion handler calls. No socket server runs here, so reading
 * a request is refused.
 */
package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;

public class HttpProtocolHandler {
    protected final Connection connection;
    protected final MessageBroker broker;
    protected final HttpProtocolSettings settings;

    public HttpProtocolHandler(Connection connection, MessageBroker broker, HttpProtocolSettings settings) {
        this.connection = connection;
        this.broker = broker;
        this.settings = settings;
    }

    public void doRead(ByteBuffer input) {
        throw new UnsupportedOperationException("The socket server of LiveCycle Data Services is not in this build");
    }
}
