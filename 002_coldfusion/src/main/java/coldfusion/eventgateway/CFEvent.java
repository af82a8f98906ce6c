/*
 * Carries one gateway event or reply as a mutable bean in which only the gateway id is fixed at
 * construction. EventRequestHandler reads the path and method to choose the listener call, turns
 * the fields into the struct the CFC receives, and builds a reply CFEvent from a returned struct.
 */
package coldfusion.eventgateway;

import java.util.Map;

/**
 * One event between a gateway and its CFC listeners: the data, where it came from, and the CFC
 * method that handles it.
 */
public class CFEvent {
    private final String gatewayID;
    private Map data;
    private String originatorID;
    private String gatewayType;
    /**
     * When set, EventRequestHandler calls this CFC alone instead of the gateway's registered
     * listeners.
     */
    private String cfcPath;
    private String cfcMethod;
    /**
     * Zero until set; handed to the listener as CFCTIMEOUT.
     */
    private int cfcTimeOut;

    public CFEvent(String gatewayID) {
        this.gatewayID = gatewayID;
    }

    public String getGatewayID() {
        return gatewayID;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public String getOriginatorID() {
        return originatorID;
    }

    public void setOriginatorID(String originatorID) {
        this.originatorID = originatorID;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }

    public String getCfcPath() {
        return cfcPath;
    }

    public void setCfcPath(String cfcPath) {
        this.cfcPath = cfcPath;
    }

    public String getCfcMethod() {
        return cfcMethod;
    }

    public void setCfcMethod(String cfcMethod) {
        this.cfcMethod = cfcMethod;
    }

    public int getCfcTimeOut() {
        return cfcTimeOut;
    }

    public void setCfcTimeOut(int cfcTimeOut) {
        this.cfcTimeOut = cfcTimeOut;
    }
}
