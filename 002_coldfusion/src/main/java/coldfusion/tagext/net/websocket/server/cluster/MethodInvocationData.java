/*
 * Serializable description of one call to run on a cluster peer. It holds a method code, the
 * application and channel the call concerns, and, for publishing, the message and its filter
 * criteria. RemoteMethodExecutor passes an instance to a peer stub's invoke.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class MethodInvocationData implements Serializable{
	
	/**
	 * Method codes start at 1 and index methodsList by code minus one, so their order must match
	 * the entries added in the static block.
	 */
	public static int PUBLISH_MESSAGE = 1;
	public static int GET_ALL_CLIENTS = 2;
	public static int GET_ALL_CHANNELS = 3;
	public static int GET_SUBSCRIBER_COUNT = 4;
	
	public static ArrayList<String> methodsList = new ArrayList<String>();
	
	//data required for method invocation
	private int methodType;
	private String appName;
	private String channelName;
	
	
	//data required for publish message
	private String messageToPublish;
	private Map filterCriteria;
	
	
	static{
		methodsList.add("publishMessage");
		methodsList.add("getAllClients");
		methodsList.add("getAllChannels");
		methodsList.add("getSubscriberCount");
	}
	
	public MethodInvocationData(int method, String appName, String channelName){
		this.appName = appName;
		this.channelName = channelName;
		this.methodType = method;
	}
	
	/**
	 * Maps the numeric code to a method name; for example GET_ALL_CHANNELS (3) gives
	 * methodsList.get(2), "getAllChannels". A code outside 1 to 4 throws
	 * IndexOutOfBoundsException.
	 */
	public static String getMethodName(MethodInvocationData data){
		return methodsList.get(data.getMethodType()-1);
	}
	
	public int getMethodType() {
		return methodType;
	}
	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public String getMessageToPublish() {
		return messageToPublish;
	}
	public void setMessageToPublish(String messageToPublish) {
		this.messageToPublish = messageToPublish;
	}

	public Map getFilterCriteria() {
		return filterCriteria;
	}

	public void setFilterCriteria(Map filterCriteria) {
		this.filterCriteria = filterCriteria;
	}
	
}
