/*
 * A plain holder of four public fields with no behaviour; whoever runs the listener request fills
 * them in.
 */
package coldfusion.eventgateway;

/**
 * Who an event-driven request serves: the gateway, its type, and the originator and session the
 * event came from. Set on the FusionContext of the request that runs the listener.
 */
public class EventContext {
    public String sessionId;
    public String originatorID;
    public String gwType;
    public String gwID;
}
