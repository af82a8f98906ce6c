/*
 * Stand-in for the socket server of LiveCycle Data Services, which no registry serves: only what
 * the ColdFusion protocol handlers call, the settings of each protocol it serves, by name.
 */
package flex.messaging.socketserver;

import java.util.HashMap;
import java.util.Map;

public class SocketServer {
    private final Map<String, Object> protocolSettings = new HashMap<String, Object>();

    public Object getProtocolSettings(String protocol) {
        return protocolSettings.get(protocol);
    }

    public void setProtocolSettings(String protocol, Object settings) {
        protocolSettings.put(protocol, settings);
    }
}
