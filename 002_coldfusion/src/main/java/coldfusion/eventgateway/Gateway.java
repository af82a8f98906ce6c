/*
 * The contract EventServiceImpl drives. It sets the id and the listener paths; start, stop and
 * restart change the status; and outgoingMessage receives CFML messages and listener replies.
 */
package coldfusion.eventgateway;

/**
 * An event gateway: a source of events for CFC listeners and a sink for messages sent from CFML.
 * EventServiceImpl creates one per configured instance; its status is 1 starting, 2 running,
 * 3 stopping, 4 stopped.
 */
public interface Gateway {
    void setGatewayID(String id);

    String getGatewayID();

    void setCFCListeners(String[] listeners);

    GatewayHelper getHelper();

    void start();

    void stop();

    void restart();

    int getStatus();

    String outgoingMessage(CFEvent cfmsg);
}
