/*
 * Stand-in for the RTMPT (RTMP tunnelled in HTTP) protocol handler of LiveCycle Data Services,
 * which no registry serves: only what the ColdFusion handlers call. It is not served here, so
 * reading a request is refused.
 */
package flex.messaging.endpoints;

import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;

public class RTMPTProtocolHandler {
    protected final Connection connection;
    protected final RTMPEndpoint endpoint;
    protected final HttpProtocolSettings settings;

    public RTMPTProtocolHandler(Connection connection, RTMPEndpoint endpoint, HttpProtocolSettings settings) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.settings = settings;
    }

    public void doRead(ByteBuffer input) {
        throw new UnsupportedOperationException("RTMPT is served by LiveCycle Data Services, which is not in this build");
    }
}
