/*
 * Stand-in for the HTTP settings of the socket server of LiveCycle Data Services, which no
 * registry serves: only what the ColdFusion protocol handlers call, the largest request body.
 */
package flex.messaging.endpoints;

public class HttpProtocolSettings {
    private int maxRequestBodySize;

    public int getMaxRequestBodySize() {
        return maxRequestBodySize;
    }

    public void setMaxRequestBodySize(int maxRequestBodySize) {
        this.maxRequestBodySize = maxRequestBodySize;
    }
}
