/*
 * Static helpers for the server side of WebSocket messaging. They list an application's channels
 * and subchannels, list or count a channel's subscribers, send a direct message to one connection,
 * publish to a channel, and serialize messages. Every channel lookup goes through
 * ChannelManager.getInstance(appName). Listings and counts can add results from other cluster
 * nodes when the caller asks for it and enterprise clustering is enabled. Outgoing messages are
 * built as a "data" TokenMap whose payload comes from serializeMessage. The map goes to
 * WSTaskProcessor for one client or to Channel.broadcastToken for a channel. A ThreadLocal also
 * holds a per-thread WebSocketContext, which createWSThreadContext sets and clearWSThreadContext
 * removes.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelException;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestHeader;
import coldfusion.tagext.net.websocket.messaging.ChannelUtil;
import coldfusion.tagext.net.websocket.messaging.Subscriber;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebSocketUtil {
    
    // Holds the WebSocketContext of the current thread.
    private static ThreadLocal contextThreadLocal = new ThreadLocal();
    /**
     * Read once when the class loads; every cluster check below consults this instance.
     */
    private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();
    
    public static List getAllChannels(String appName) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        // Copies the channel map's keys into a new list, so changes to the result do not touch the
        // map.
        return new ArrayList(mChannelManager.getChannelMap().keySet());
    }
    
    public static List getAllChannels(String appName, String channelName) {
        return getAllChannels(appName, channelName, false);
    }
    
    /**
     * Unlike getAllClients, a missing channel throws ChannelNotFoundException here. Names from
     * other nodes are appended to the list returned by getAllSubChannels.
     */
    public static List getAllChannels(String appName, String channelName, boolean clustered) {
        Channel mChannel = getChannel(appName,channelName);
        if (mChannel == null) {
            throw new ChannelNotFoundException(channelName);
        }
        List channels = mChannel.getAllSubChannels();
        
        if(clustered && webSocketService.isEnterpriseClusterEnabled()) {
            List remoteResultsList = WebSocketClusterManager.getInstance().delegateGetChannels(appName, channelName);
            if(remoteResultsList!=null) {
                channels.addAll(remoteResultsList);
            }
        }
        return channels;
    }
    
    public static WebSocketContext getWSThreadContext(){
        return (WebSocketContext) contextThreadLocal.get();
    }
    public static WebSocketContext createWSThreadContext(){
        WebSocketContext context = new WebSocketContext();
        // Replaces any context already set on this thread.
        contextThreadLocal.set(context);
        return context;
    }
    public static void clearWSThreadContext(){
        contextThreadLocal.remove();
    }
    
    /**
     * Plain holder for the web root and base template paths of the current thread's WebSocket
     * work.
     */
    public static class WebSocketContext{
        private String webRootPath;
        private String baseTemplatePath;
        
        public String getWebRootPath() {
            return webRootPath;
        }
        public void setWebRootPath(String webRootPath) {
            this.webRootPath = webRootPath;
        }
        public String getBaseTemplatePath() {
            return baseTemplatePath;
        }
        public void setBaseTemplatePath(String baseTemplatePath) {
            this.baseTemplatePath = baseTemplatePath;
        }
    }
    
    public static class ChannelNotFoundException extends ApplicationException {
        public String channelName;
        public ChannelNotFoundException(String aChannelName) {
            channelName = aChannelName;
        }
    }
    
    public static class ChannelNotFoundForPublishException extends ApplicationException {
        public String channelName;
        public ChannelNotFoundForPublishException(String aChannelName) {
            channelName = aChannelName;
        }
    }
    
    public static class ClientNotConnectedException extends ApplicationException {
       
    } 
    
    /**
     * Returns all clients connected to the given channel.
     */
    public static List getAllClients (String appName, String achannel) {
        return getAllClients (appName,achannel,false);
    }
    
    /**
     * A missing channel yields an empty list rather than an exception. Each non-null subscriber
     * becomes a Struct with "clientid" and "subscriberinfo", the custom options recorded when it
     * subscribed.
     */
    public static List getAllClients (String appName, String achannel, boolean clustered) {

        List<Map> lSubscribers = new ArrayList();
        
        Channel  mChannel = getChannel(appName, achannel);
        
        if(mChannel==null) {
            return lSubscribers;
        }
        List<Subscriber> lChannelSubscribers = mChannel.getSubscribers();
        if (null != lChannelSubscribers) {
            for (Subscriber lSubscriber : lChannelSubscribers) {
                if (lSubscriber != null) {
                    Struct lItem = new Struct();
                    String clientId = lSubscriber.getId();
                    lItem.put("clientid", clientId);
                    Struct subscriberInfo = mChannel.getSubscriberInfo(lSubscriber).getCustomOptionMap();
                    lItem.put("subscriberinfo", subscriberInfo);
                    lSubscribers.add(lItem);
                }
            }
        }
        
        if(clustered && webSocketService.isEnterpriseClusterEnabled()) {
            List remoteResultsList = WebSocketClusterManager.getInstance().delegateGetClients(appName, achannel);
            if(remoteResultsList!=null) {
                // Remote entries are appended exactly as the cluster manager returns them.
                lSubscribers.addAll(remoteResultsList);
            }
        }
        return lSubscribers;
    }
    
    /**
     * The result is the local subscriber count plus the remote count. For example, 3 local and 2
     * remote give 5. A missing local channel returns 0 before the cluster is asked.
     */
    public static int getSubscriberCount (String appName, String achannel, boolean clustered) {

        Channel mChannel = getChannel(appName, achannel);
        
        int subsCount = 0;
        
        if(mChannel==null) {
            return subsCount;
        }
        
        List<Subscriber> lChannelSubscribers = mChannel.getSubscribers();
        if (lChannelSubscribers != null) {
            subsCount =  lChannelSubscribers.size();
        }
        
        if(clustered && webSocketService.isEnterpriseClusterEnabled()) {
            int remoteSusbcriberCount = WebSocketClusterManager.getInstance().delegateGetSubscriberCount(appName, achannel);
            subsCount +=  remoteSusbcriberCount;
        }
        
        return subsCount;
    }

    /**
     * Uses the one-argument getChannel, unlike publishMessage, which passes true.
     */
    private static Channel getChannel(String appName, String channel) {
    	ChannelManager mChannelManager = ChannelManager.getInstance(appName);
    	return mChannelManager.getChannel(channel);
	}
    /**
     * Returns all clients connected to all channels of this application.
     */
    public static List getAllClients(String appName) {
    	
        // Each channel is queried without clustering. A client subscribed to several channels
        // appears once for each channel.
        List mChannelList = getAllChannels(appName);
        List lSubscriber = new ArrayList();
        for (Object mChannel : mChannelList) {
            lSubscriber.addAll(getAllClients(appName,(String)mChannel));
        }
        return lSubscriber;
    }
    
    /**
     * Returns all clients connected to the given channel, including those on other cluster
     * nodes when clustering is enabled.
     */
    public static List getClients(String appName, String channelName) {
        // Whether remote nodes are included follows the service setting, not the caller.
        return getAllClients(appName, channelName, webSocketService.isEnterpriseClusterEnabled());
    }
    
    /**
     * Sends a direct message to a client using the client's unique id. The message can be
     * any ColdFusion variable.
     * @param clientId
     * @param message
     */

    public static void sendMessage(String clientId, Object message){

        // A null id and an id with no live connection both raise ClientNotConnectedException.
        if(clientId == null){
            throw new ClientNotConnectedException();
        }
        Map<String,AbstractClientConnection> clientMap = ClientConnectionManager.getConnections();
        
        AbstractClientConnection lConnector = clientMap.get(clientId);
        if(lConnector!=null){
            TokenMap lResToken = new TokenMap("data");
            String messageStr = serializeMessage(message);
            lResToken.setString("data",messageStr);
            lResToken.setType("data");
            // Direct messages carry this namespace; the tokens built by publishMessage set none.
            lResToken.setString("ns","coldfusion.websocket.channels");
            WSTaskProcessor.getTaskProcessor().sendToken(lConnector, lResToken);
        } else {
        	throw new ClientNotConnectedException();
        } 
    }
    
    /**
     * Publishes the message to the subscribers of this channel.
     * @param channel Name of the Channel
     * @param message Message to publish
     */
    public static void publishMessage(String appName, String channel, Object message) {
    	publishMessage(appName, channel, message, null);
    }
    
    /**
     * Same as above except that the publish message (when broadcast to eligible clients)
     * will pass the specified filter criteria.
     * @param channel Name of the Channel
     * @param message Message to publish
     * @param filterCriteria Filter Criteria defined by publishing client
     */
    public static void publishMessage(String appName, String channel, Object message, Map filterCriteria) {
    	// Defaults to a clustered broadcast.
    	publishMessage(appName, channel, message, filterCriteria, true);
    }
    
    public static void publishMessage(String appName, String channel, 
            Object message, Map filterCriteria, boolean isClustered) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManager.getChannel(channel, true);
        // The filter criteria become the publisher header, which broadcastToken receives for
        // filtering eligible subscribers.
        ChannelRequestHeader mPublisherReqHeader = ChannelUtil.parseRequestHeader(channel, filterCriteria);
        
        if (mChannel == null ) {
            throw new ChannelNotFoundForPublishException(channel);
        }
        
        TokenMap lResToken = new TokenMap("data");
        String messageStr = serializeMessage(message);
        lResToken.setString("data", messageStr);
        lResToken.setType("data");
        FusionContext fusionContext = FusionContext.getCurrent();
        // Saved so the finally block can restore the calling page's request and page context on
        // the shared FusionContext, whatever broadcastToken leaves there.
        HttpServletRequest oldRequest = fusionContext.getRequest();
        NeoPageContext oldPageContext = fusionContext.pageContext;
        try {
            mChannel.broadcastToken(null, lResToken, mPublisherReqHeader, isClustered);
        } catch (Throwable e) {
            throw new ChannelException(RB.getString(WebSocketUtil.class,
                    "MessageBroadcastError", e.getMessage()), e);
        } finally {
            // Restore the request and page context of the calling page.
            fusionContext.setServletObjects(fusionContext.getServlet(), oldRequest, fusionContext.getResponse());
            fusionContext.pageContext = oldPageContext;
        }
    }
    
    /**
     * Same steps as the clustered publishMessage, except for the three-argument getChannel lookup
     * and no save or restore of the FusionContext request and page context.
     */
    public static void publishMessage_Remote(String appName, String channel, 
            Object message, Map filterCriteria, boolean isClustered) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManager.getChannel(channel, false, true);
        ChannelRequestHeader mPublisherReqHeader = ChannelUtil.parseRequestHeader(channel, filterCriteria);
        
        if (mChannel == null ) {
            throw new ChannelNotFoundForPublishException(channel);
        }
        
        TokenMap lResToken = new TokenMap("data");
        String messageStr = serializeMessage(message);
        lResToken.setString("data", messageStr);
        lResToken.setType("data");
        try {
            mChannel.broadcastToken(null, lResToken, mPublisherReqHeader, isClustered);
        } catch (Throwable e) {
            throw new ChannelException(RB.getString(WebSocketUtil.class,
                    "MessageBroadcastError", e.getMessage()), e);
        }
    }
    
    public static String serializeMessage(Object aMessage) {
        // Check if message is String type, if so don't do anything, else serialize to JSON.
        String sMessage = "";
        
        // A String is sent unchanged, without JSON quoting, so "hi" arrives as hi. Any other
        // value, null included, goes through serializeJSON, and failures become a
        // ChannelException.
        if(aMessage instanceof String) {
            sMessage = (String) aMessage;
        } else {
            try {
                sMessage = JSONUtils.serializeJSON(aMessage);
            } catch (Throwable e) {
                throw new ChannelException(RB.getString(WebSocketUtil.class,
                        "MessageSerializationError"), e);
            }
        }
        return sMessage;
    }
}
