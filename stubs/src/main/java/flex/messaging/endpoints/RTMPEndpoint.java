/*
 * Stand-in for the RTMP endpoint of LiveCycle Data Services, which no registry serves: only what
 * the ColdFusion protocol handlers call, the socket server the endpoint listens with.
 */
package flex.messaging.endpoints;

import flex.messaging.socketserver.SocketServer;

public class RTMPEndpoint {
    private final SocketServer socketServer = new SocketServer();

    public SocketServer getSocketServer() {
        return socketServer;
    }
}
