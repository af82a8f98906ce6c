/*
 * Pairs a Gateway with its type name and two public event counters, which have no lock of their
 * own.
 */
package coldfusion.eventgateway;

/**
 * A started gateway with its type and its counts of incoming and outgoing events.
 */
public class GatewayInfo {
    private final Gateway gw;
    private final String type;
    public long incount;
    public long outcount;

    public GatewayInfo(Gateway gw, String type) {
        this.gw = gw;
        this.type = type;
    }

    public Gateway getGw() {
        return gw;
    }

    public String getType() {
        return type;
    }
}
