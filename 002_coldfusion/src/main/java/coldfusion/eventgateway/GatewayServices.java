/*
 * A singleton that gateways use to reach the event gateway service, which is looked up from
 * ServiceFactory on every call rather than cached. addEvent queues an event through the service's
 * dispatcher and counts it only when it was actually queued.
 */
package coldfusion.eventgateway;

import coldfusion.server.ServiceFactory;

/**
 * What a gateway calls on the server: it hands its incoming events to the event gateway service,
 * which counts them and queues them for the CFC listeners.
 */
public class GatewayServices {
    private static final GatewayServices instance = new GatewayServices();

    private GatewayServices() {
    }

    public static GatewayServices getGatewayServices() {
        return instance;
    }

    /**
     * Returns false when the service's event queue is stopped or full.
     */
    public boolean addEvent(CFEvent event) {
        EventServiceImpl service = getService();
        // When no service is registered, nothing is queued and the queue reads as empty.
        if (service == null) {
            return false;
        }
        boolean queued = service.getEventRequestDispatcher().addEvent(event);
        if (queued) {
            service.incrementEventsIn(event.getGatewayID());
        }
        return queued;
    }

    public int getQueueSize() {
        EventServiceImpl service = getService();
        return service == null ? 0 : service.getEventRequestDispatcher().getQueueSize();
    }

    /**
     * Unlike addEvent, the logger methods expect the service to be present.
     */
    public Logger getLogger() {
        return getService().getLogger();
    }

    public Logger getLogger(String logfile) {
        return getService().getLogger(logfile);
    }

    private static EventServiceImpl getService() {
        return (EventServiceImpl) ServiceFactory.getEventProcessorService();
    }
}
