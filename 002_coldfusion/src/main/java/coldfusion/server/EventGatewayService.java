/*
 * Contract for finding gateways by id and counting their outgoing events.
 */
package coldfusion.server;

/**
 * Event gateways.
 */
public interface EventGatewayService extends Service {
    void incrementEventsOut(String gatewayId);

    coldfusion.eventgateway.Gateway getGateway(String gatewayId);
}
