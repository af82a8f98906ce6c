/*
 * Stand-in for a connection of the socket server of LiveCycle Data Services (RTMP, and HTTP on the
 * same port), which no registry serves: only what the ColdFusion protocol handlers call. The
 * connection hands what it reads to its current protocol handler, which a handler may replace.
 */
package flex.messaging.socketserver;

public class Connection {
    private Object protocolHandler;

    public Object getProtocolHandler() {
        return protocolHandler;
    }

    public void setProtocolHandler(Object protocolHandler) {
        this.protocolHandler = protocolHandler;
    }
}
