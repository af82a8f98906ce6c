/*
 * Stand-in for the RTMP protocol handler of LiveCycle Data Services, which no registry serves:
 * only what the ColdFusion handler calls. Reading first sniffs the protocol (a subclass may hand
 * the connection to another handler then); RTMP itself is not served here and is refused.
 */
package flex.messaging.endpoints;

import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;

public class RTMPProtocolHandler {
    protected final Connection connection;
    protected final RTMPEndpoint endpoint;

    public RTMPProtocolHandler(Connection connection, RTMPEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void doRead(ByteBuffer input) {
        if (sniffRTMPProtocol(input)) {
            throw new UnsupportedOperationException("RTMP is served by LiveCycle Data Services, which is not in this build");
        }
    }

    /** True when the input starts an RTMP handshake (version byte 3). */
    protected boolean sniffRTMPProtocol(ByteBuffer input) {
        return input.get(0) == 3;
    }
}
