/*
 * Holds the identity of one cluster node, plus its remote stub and whether it is the local node,
 * which live only in memory. getPeerInfoAsMap produces the HOSTNAME and NODENAME map that
 * MulticastDiscovery serializes to JSON and reads back.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PeerInfo implements Serializable{

	private String hostName;
	private String nodeName;
	/**
	 * Being transient, neither the stub nor the local flag is written by Java serialization, so a
	 * deserialized copy has a null stub and localInstance false.
	 */
	private transient WebSocketRemoteService stub;
	private transient boolean localInstance = false; //marks the node where this info object is created.
	
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public WebSocketRemoteService getStub() {
		return stub;
	}

	public void setStub(WebSocketRemoteService stub) {
		this.stub = stub;
	}

	public boolean isLocalInstance() {
		return localInstance;
	}

	public void setLocalInstance(boolean localInstance){
		this.localInstance = localInstance;
	}
	
	public Map getPeerInfoAsMap(){
		HashMap infoMap = new HashMap(3);
		infoMap.put("HOSTNAME", hostName);
		infoMap.put("NODENAME", nodeName);
		return infoMap;
	}
}
