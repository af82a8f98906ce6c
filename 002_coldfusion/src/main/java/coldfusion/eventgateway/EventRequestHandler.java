/*
 * Maps each gateway id to its listener CFC paths and delivers events to those listeners.
 * processEvent resolves the targets and invokes the event's method on each, passing toStruct's
 * struct as the one argument. It turns any Map result into a reply event sent back through the
 * same gateway. The path map is concurrent because the dispatcher's pool threads read it while
 * setCFCPaths and removeCFCPaths may change it.
 */
package coldfusion.eventgateway;

import coldfusion.cfc.CFCProxy;
import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one event: calls the event's CFC method on each listener CFC of its gateway (or on the
 * event's own CFC path when it names one). A struct returned by the listener goes back out
 * through the gateway as a message.
 */
public class EventRequestHandler {
    private final Map<String, String[]> cfcPaths = new ConcurrentHashMap<String, String[]>();
    private EventServiceImpl service;

    public void init(EventServiceImpl service) {
        this.service = service;
    }

    public String[] getCFCPaths(String gwID) {
        return cfcPaths.get(gwID);
    }

    public void setCFCPaths(String gwID, String[] paths) {
        // ConcurrentHashMap refuses null keys and values, so a null id or a null path array throws
        // NullPointerException.
        cfcPaths.put(gwID, paths);
    }

    public void removeCFCPaths(String gwID) {
        cfcPaths.remove(gwID);
    }

    public void processEvent(CFEvent event) {
        String gwID = event.getGatewayID();
        String[] paths = event.getCfcPath() != null ? new String[] { event.getCfcPath() } : cfcPaths.get(gwID);
        // An event with no path of its own and no registered listeners is dropped silently.
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            try {
                Object result = new CFCProxy(path).invoke(event.getCfcMethod(), new Object[] { toStruct(event) });
                if (result instanceof Map) {
                    Gateway gw = service.getGateway(gwID);
                    // A gateway the service no longer knows gets no reply.
                    if (gw != null) {
                        CFEvent reply = new CFEvent(gwID);
                        reply.setData((Map) result);
                        reply.setOriginatorID(event.getOriginatorID());
                        reply.setGatewayType(event.getGatewayType());
                        // The reply is counted before it is sent, so the out count includes
                        // replies the gateway then fails to deliver.
                        service.incrementEventsOut(gwID);
                        gw.outgoingMessage(reply);
                    }
                }
            } catch (Throwable t) {
                service.getLogger().error(t);
            }
        }
    }

    /**
     * The event as the CFC method's one argument.
     */
    static Struct toStruct(CFEvent event) {
        Struct s = new Struct();
        s.put("GATEWAYID", event.getGatewayID());
        s.put("GATEWAYTYPE", event.getGatewayType());
        s.put("ORIGINATORID", event.getOriginatorID());
        s.put("CFCMETHOD", event.getCfcMethod());
        s.put("CFCTIMEOUT", Integer.valueOf(event.getCfcTimeOut()));
        Struct data = new Struct();
        // DATA is always a struct, empty when the event has no data; it holds a shallow copy, so
        // changes the listener makes to it don't alter the event's own map.
        if (event.getData() != null) {
            data.putAll(event.getData());
        }
        s.put("DATA", data);
        return s;
    }
}
