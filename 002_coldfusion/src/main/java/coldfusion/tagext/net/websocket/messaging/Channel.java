package coldfusion.tagext.net.websocket.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cloner;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.CaseInsensitiveHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Represents a Channel
 * 
 */
public class Channel {
	/** The channel name. */
	private String name;
	/** The application name */
	private String appName;
	/** The servlet context. */
	private ServletContext mServletContext;
	/** The subscriber list. */
	private List<Subscriber> subscriberList = Collections.synchronizedList(new LinkedList<Subscriber>());
	
	/** The channel listener. */
	private ChannelListener channelListener;
	
	/** The subChannel list. */
	private final Map childChannelMap = new CaseInsensitiveHashtable();
	
	/** The parent channel. */
	private Channel parentChannel;
	/** The channel manager. */
	private ChannelManager channelManager;
	
	/** The exception logger. */
	private static Logger exceptionLogger = Logger.getLogger(Channel.class);
	
	/** The websocket service. */
	private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();
	
	
	/**
	 * Instantiates a new channel.
	 *
	 * @param channelManager the channel manager
	 * @param aName the name
	 * @param servletContext the servlet context
	 */
	private Channel(ChannelManager channelManager, String aName, ServletContext servletContext) {
		this.name = aName;
		this.channelManager = channelManager;
		this.mServletContext = servletContext;
		// The application name is read from the request context current on this thread. It is not
		// taken from the appName argument of the public constructor, which only goes to the
		// listener.
		this.appName = FusionContext.getCurrent().getApplicationName();
	}
	
	/**
	 * Instantiates a new channel.
	 *
	 * @param channelManager the channel manager
	 * @param aName the name
	 * @param servletContext the servlet context
	 * @param appName the application name
	 * @param listenerProxy the listener proxy
	 */
	public Channel(ChannelManager channelManager, String aName, ServletContext servletContext, String appName, TemplateProxy listenerProxy) {
		this(channelManager, aName, servletContext);
		channelListener = new ChannelListener(this, appName, listenerProxy);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the servlet context.
	 *
	 * @return the mServletContext
	 */
	public ServletContext getServletContext(){
		return this.mServletContext;
	}
		
	/**
	 * Gets the channel listener.
	 *
	 * @return the channel listener
	 */
	public ChannelListener getChannelListener() {
		return channelListener;
	}

	/**
	 * Sets the channel listener.
	 *
	 * @param channelListener the new channel listener
	 */
	public void setChannelListener(ChannelListener channelListener) {
		this.channelListener = channelListener;
	}

	/**
	 * Sets the parent channel.
	 *
	 * @param mChannel the new parent channel
	 */
	public void setParentChannel(Channel mChannel) {
		this.parentChannel = mChannel;
	}

	/**
	 * Adds the sub channel.
	 *
	 * @param channelName the channel name
	 * @return the channel
	 */
	public Channel addSubChannel(String channelName) {
		// The limit of 2 peels off one segment at a time. For "sports.cricket.live" this gives
		// ["sports", "cricket.live"], and the rest is handled recursively.
		String[] subChannels = channelName.split("\\.", 2);

		if (subChannels.length == 1) {
			String fullyQualifiedChannelName = this.name + '.' + channelName;
			Channel lChannel = new Channel(channelManager,fullyQualifiedChannelName, mServletContext);
			// Child channels share the parent's listener, so callbacks for a sub channel go to the
			// listener of the top channel.
			lChannel.setChannelListener(channelListener);			
			childChannelMap.put(channelName, lChannel);
			lChannel.setParentChannel(this);
			return lChannel;
		} else {
			// An existing intermediate child is reused, so sibling paths such as "a.b.c" and
			// "a.b.d" hang under the same "a.b" channel.
			Channel mchannel = (Channel) childChannelMap.get(subChannels[0]);
			if (mchannel == null) {
				String fullyQualifiedChannelName = this.name + '.' + subChannels[0];
				mchannel = new Channel(channelManager, fullyQualifiedChannelName,mServletContext);
				mchannel.setChannelListener(channelListener);
				mchannel.setParentChannel(this);
				childChannelMap.put(subChannels[0], mchannel);
			}
			mchannel = mchannel.addSubChannel(subChannels[1]);
			return mchannel;
		}
	}
	
	/**
	 * Gets the channel.
	 *
	 * @param subChannelId the sub channel id
	 * @return the channel
	 */
	public Channel getChannel(String subChannelId){
		return (Channel)childChannelMap.get(subChannelId);
	}
	
	/**
	 * Gets the all sub channels.
	 *
	 * @return the all sub channels
	 */
	public List<String> getAllSubChannels() {
		ArrayList<String> subChannelList = new ArrayList<String>();
		for (Object obj : childChannelMap.keySet()) {
			String subChannelName = (String) obj;
			// Names are fully qualified and listed depth first. On channel "news" with child
			// "sports" and grandchild "cricket", this yields "news.sports" and then
			// "news.sports.cricket".
			subChannelList.add(this.name + '.' + subChannelName);
			Channel subChannel = (Channel) childChannelMap.get(subChannelName);
			if (subChannel != null) {
				subChannelList.addAll(subChannel.getAllSubChannels());
			}
		}
		return subChannelList;
	}
	
	/**
	 * Gets the child channel.
	 *
	 * @param subChannelId the sub channel id
	 * @param createsubChannel the createsub channel
	 * @param returnParentIfNoChild the return parent if no child
	 * @return the child channel
	 */
	public Channel getChildChannel(String subChannelId, boolean createsubChannel, boolean returnParentIfNoChild) {
		String[] subChannels = subChannelId.split("\\.", 2);
		Channel channel = (Channel) childChannelMap.get(subChannels[0]);
		// If the first segment is missing, the result depends on the flags. With createsubChannel
		// the whole remaining path is built. Otherwise, with returnParentIfNoChild, the deepest
		// existing ancestor is returned, and with neither flag the result is null.
		if (channel == null) {
			if (createsubChannel) {
				channel = this.addSubChannel(subChannelId);
			} else if (returnParentIfNoChild) {
				channel = this;
			}
		} else if (channel != null && subChannels.length > 1) {
			channel = channel.getChildChannel(subChannels[1], createsubChannel, returnParentIfNoChild);
		}
		return channel;
	}
	
 
	/**
	 * return the list of subscriber to this channels all parent channel
	 * @return the subscribers of this channel and of all its parent channels
	 */
	public List<Subscriber> getSubscribers() {
		// This channel's own subscribers come first, then those of each ancestor. A subscriber of
		// "news" therefore also receives messages published on "news.sports".
		ArrayList<Subscriber> subList = new ArrayList<Subscriber>();
		// The list is null after stop(), and it is then treated as empty.
		if (subscriberList != null) {
			subList.addAll(subscriberList);
		}
		if (parentChannel != null) {
			subList.addAll(parentChannel.getSubscribers());
		}
		return subList;
	}
	
	/**
	 * Subscribes the given subscriber to this channel.
	 * 
	 * @param aSubscriber - The subscriber
	 */
	public void subscribe(Subscriber aSubscriber) {
		if (aSubscriber == null) {
			return;
		}
		// This recreates the list when stop() has cleared it.
		if (subscriberList == null) {
			subscriberList = new LinkedList<Subscriber>();
		}

		// Adding a subscriber already present has no effect; the check relies on Subscriber
		// equality.
		if (!subscriberList.contains(aSubscriber)) {
			subscriberList.add(aSubscriber);
		}
	}

	/**
	 * Unsubscribe the given subscriber from this channel
	 * and notifies the channel listener.
	 * 
	 * @param aSubscriber
	 */
	public void unsubscribe(Subscriber aSubscriber) {
		// afterUnsubscribe fires only when the subscriber was actually removed from this channel.
		// The walk into child channels happens either way.
		if((subscriberList != null) && subscriberList.remove(aSubscriber)) {			
			ChannelRequestHeader subscriberReqHeader = getSubscriberInfo(aSubscriber);
			channelListener.afterUnsubscribe(aSubscriber.getConnector(), subscriberReqHeader);			
		}
		
		for (Object entry : childChannelMap.entrySet()) {
			Channel mChannel = (Channel) ((Map.Entry)entry).getValue();
			mChannel.unsubscribe(aSubscriber);
		}
	}

	/**
	 * Broadcast the given message to all the subscribers 
	 *  
	 * @param aConnector - The publisher socket client connection
	 * @param aToken - The incoming JSON token
	 * @param aPublisherRequestHeader - The publisher socket client connection request header.
	 */
	public void broadcastToken(AbstractClientConnection aConnector, TokenMap aToken, ChannelRequestHeader aPublisherRequestHeader) {
		this.broadcastToken(aConnector, aToken, aPublisherRequestHeader, true);
	}
	
	/**
	 * Broadcast the given message to all the subscribers 
	 *  
	 * @param aConnector - The publisher socket client connection
	 * @param aToken - The incoming JSON token
	 * @param aPublisherRequestHeader - The publisher socket client connection request header.
	 * @param broadcastToClusterNodes - Whether the message is also delegated to the other cluster nodes.
	 */
	public void broadcastToken(AbstractClientConnection aConnector, TokenMap aToken, ChannelRequestHeader aPublisherRequestHeader, boolean broadcastToClusterNodes) {
		// check data length 
		if(aToken.getString(ChannelConstants.DATA).length() > (1024 * webSocketService.getMaxFrameSize())){
			// The limit is the frame size setting times 1024, compared with the character count of
			// the data. A setting of 1024 allows 1,048,576 characters. A server-side publish has
			// no connection and gets an exception. A client gets error token 4001, and nothing is
			// broadcast.
			if(aConnector == null) {
				throw new PublishDataTooLongException();
			}else{
				WSTaskProcessor.sendErrorToken(aConnector, aToken, 4001, "'Data being published exceeds the limit defined in the Administrator.'");
				return;
			}			
		}

		// beforePublish runs once per publish, before cluster delegation, so other nodes receive
		// the already-transformed data. The call also stamps the publisher id on aToken.
		Object lDataToPublish = invoke_BeforePublish_CallBack(aConnector, aToken, aPublisherRequestHeader);

		// Now see if the message has to be delegated to other nodes as well.
		if (broadcastToClusterNodes && webSocketService.isEnterpriseClusterEnabled()) {
			WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
			String messageStr = WebSocketUtil.serializeMessage(lDataToPublish);
			// aPublisherRequestHeader must be non-null on this path.
			clusterManager.delegatePublishMessage(appName, name, messageStr, aPublisherRequestHeader.getCustomOptionMap());
		}

		List<Subscriber> mSubscriberList = getSubscribers();
		if ((mSubscriberList != null) && (mSubscriberList.size() > 0)) {
			for (Subscriber lSubscriber : mSubscriberList) {
				try {
					AbstractClientConnection lConnector = ClientConnectionManager.getClientConnection(lSubscriber.getId());										
					ChannelRequestHeader subscriberReqHeader = getSubscriberInfo(lSubscriber);				
					// create a clone of the complete token for each subscriber.
					TokenMap lToken = new TokenMap();
					lToken.setMap(aToken.getMap());
					Object mData = null;
					// Each subscriber gets its own clone, so beforeSendMessage can alter the data
					// for one subscriber without affecting the others. Data that is not Cloneable
					// is sent as its toString(). If cloning throws, that subscriber receives an
					// empty string.
					if (lDataToPublish instanceof Cloneable) {
						try {
							mData = Cloner.clone((Cloneable) lDataToPublish);
						} catch (Throwable throwable) {
							mData = "";
						}
					} else {
						mData = lDataToPublish.toString();
					}
					// canSendMessage filters per subscriber; beforeSendMessage may then replace
					// the data for that subscriber alone.
					if (channelListener.canSendMessage(lConnector, subscriberReqHeader, aConnector, aPublisherRequestHeader,
							mData)) {
						mData = channelListener.beforeSendMessage(lConnector, subscriberReqHeader, mData);
						// Strings go out unchanged, and any other value is serialized as JSON.
						if (mData instanceof String) {
							lToken.setString(ChannelConstants.DATA, (String) mData);
						} else {
							lToken.setString(ChannelConstants.DATA,
									JSONUtils.serializeJSON(mData, false, false, false));
						}
						aToken.setString(
								ChannelConstants.CHANNEL_NAME,
								(String) subscriberReqHeader
										.getCustomOptionMap().get(
												ChannelConstants.CHANNEL_NAME));
						WSTaskProcessor.getTaskProcessor();
						WSTaskProcessor.sendToken(lConnector, aToken);
					}
				} catch (ChannelException ex) {
					// Rethrowing stops delivery to the remaining subscribers in the list.
					exceptionLogger.error("error while publishing message", ex);
					throw ex;
				}
			}
		}
	}

	/**
	 * try to deserlize data and invoke the beforePublish call back
	 * @param aConnector
	 * @param aToken
	 * @param aPublisherRequestHeader
	 * @return the data returned by the beforePublish call back
	 */
	private Object invoke_BeforePublish_CallBack(
			AbstractClientConnection aConnector, TokenMap aToken,
			ChannelRequestHeader aPublisherRequestHeader) {
		// first deserialize data JSON string, so when the message sent to the cfc, it is
		// correctly reconstructed.
		Object lData = aToken.getString(ChannelConstants.DATA);

		try {
			// Valid JSON such as {"a":1} reaches beforePublish as a structure. Text such as hello
			// that fails to parse stays the raw string.
			lData = JSONUtils.deserializeJSON(aToken.getString(ChannelConstants.DATA), true, false);
		} catch (JSONUtils.JSONParseException ex) {
			// Not a valid JSON so lData = message in original String - this
			// is already assigned to lData
		}
		Object lDataToPublish = channelListener.beforePublish(aConnector, aPublisherRequestHeader, lData);
		// "0" marks a publish that came from the server, with no client connection.
		String publisherId = "0";
		if (aConnector != null) {
			publisherId = aConnector.getConnectionId();
		}

		aToken.setString(ChannelConstants.PUBLISHER_ID, publisherId);
		return lDataToPublish;
	}
	
	
	/**
	 * Stop.
	 */
	public void stop(){
		// This clears subscribers on this channel and every descendant. Channels stay in the tree.
		subscriberList = null;
		for (Object channelEntry:childChannelMap.entrySet()) {
			Channel channel = (Channel) ((Map.Entry)channelEntry).getValue();
			channel.stop();
		}		
	}


	/**
	 * Gets the request header of the given subscriber for this channel,
	 * falling back to the nearest parent channel it subscribed to.
	 *
	 * @param aSubscriber
	 */
	public ChannelRequestHeader getSubscriberInfo(Subscriber aSubscriber) {
		SubscriberData sData = channelManager.getSubscriberData(aSubscriber.getId());
		// A subscriber with no recorded data gets an empty header rather than null.
		if (sData == null) {
			return new ChannelRequestHeader();
		}

		String mChannelId = this.name;
		ChannelRequestHeader mHeader = sData.getWSRequestInfo(mChannelId);
		if (mHeader != null) {
			return mHeader;
		}

		Map msubscriberReqInfoMap = sData.getSubscriberRequestInfoMap();
		// The lookup walks up the name one segment at a time. For "a.b.c" with no own entry, it
		// checks "a.b" and then "a", and returns the first header found.
		while (mChannelId.indexOf(".") > 0) {
			String superChannel = mChannelId.substring(0,
					mChannelId.lastIndexOf("."));
			if (msubscriberReqInfoMap.containsKey(superChannel)) {
				return (ChannelRequestHeader) msubscriberReqInfoMap
						.get(superChannel);
			}
			mChannelId = superChannel;
		}

		return new ChannelRequestHeader();
	}
	
	/**
	 * This exception is thrown internally when the length of the data being
	 * published exceeds the limit set in the Administrator
	 */
	public static class PublishDataTooLongException extends ApplicationException {
		/**
		 * This holds the unscaled frame size setting captured when the exception is created. It is
		 * not the character limit, which is 1024 times this value.
		 */
		public int max_limit = webSocketService.getMaxFrameSize();
		
		/**
		 * This exception is thrown internally when the length of the data being
		 * published exceeds the limit set in the Administrator
		 *
		 */
		public PublishDataTooLongException() {
		}
	}

}
