/*
 * Keeps one ChannelManager per application name in a static case-insensitive table, created on
 * demand by getInstance and torn down by clearApplicationData. Each manager holds the
 * application's top-level channels and subscriber data keyed by subscriber id. It also holds two
 * maps keyed by a masked key: one to an auth key and one to a web root path. initializeChannel
 * registers channels and rejects listener components that are not instances of the base listener.
 * getChannel resolves dotted names into sub channels.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.CaseInsensitiveHashtable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class ChannelManager
{
	/**
	 * Holds only top-level channel names; sub channels are reached through
	 * Channel.getChildChannel.
	 */
	private final Map<String, Channel> channelMap = new CaseInsensitiveHashtable();
	private final Map<String, SubscriberData> subscriberDataStore = new ConcurrentHashMap<String, SubscriberData>();
	private final Map<String, String> maskedKeyVsCFAuthMap = new ConcurrentHashMap<String, String>();
	private final Map<String, String> maskedKeyVsWebRootPath = new ConcurrentHashMap<String, String>();
	
	private static Map appNameVsChannelManager = new CaseInsensitiveHashtable();
	
	static public ChannelManager getInstance(String appName)
	{
		// The get-or-create runs under this lock, so concurrent first calls for one application
		// get the same instance.
		synchronized(appNameVsChannelManager)
		{
			ChannelManager instance = (ChannelManager)appNameVsChannelManager.get(appName);
			if(instance == null)
			{
				instance = new ChannelManager();
				appNameVsChannelManager.put(appName, instance);
			}
			return instance;
		}
	}
	
	/**
	 * Returns the shared static table itself, not a copy.
	 */
	static public Map getAppNameVsChannelManagerMap()
	{
		return appNameVsChannelManager;
	}
	
	public void initializeChannel(ServletContext servletContext, String appName, String channelName, TemplateProxy proxy)
	{
		if(!proxy.isInstanceOf(ChannelConstants.ListenerBaseComponent))
		{
			throw new InvalidListenerException(proxy.getCfcFullyQualifiedName(), channelName);
		}
		Channel channel = new Channel(this, channelName, servletContext, appName, proxy);
		// A second call with the same name replaces the earlier entry in the map.
		channelMap.put(channelName, channel); 
	}
	
	public Channel getChannel(String channelName)
	{
		return getChannel(channelName, false, false);
	}
	
	/*
	 * Resolves dotted sub channel names, optionally creating missing sub channels.
	 */
	public Channel getChannel(String channelName, boolean createSubChannel)
	{
	    return getChannel(channelName, createSubChannel, false);
	}
	
	/*
	 * The part before the first dot names the top level channel; the rest is
	 * resolved as a sub channel of it. returnParentIfNoChild lets callers that
	 * must not create sub channels implicitly fall back to what already exists.
	 */
	public Channel getChannel(String channelName, boolean createSubChannel, boolean returnParentIfNoChild)
	{
	    // With a limit of 2, "a.b.c" splits into "a" and "b.c", while "a" stays whole. An unknown
	    // top-level name returns null whatever the flags are.
	    String[] subChannels = channelName.split("\\.", 2);
	    Channel channel = channelMap.get(subChannels[0]);
	    if(channel != null && subChannels.length > 1) {
            channel =  channel.getChildChannel(subChannels[1], createSubChannel, returnParentIfNoChild);
	    }
		return channel;
	}
	
	public SubscriberData getSubscriberData(String aSubscriberId)
	{
		return subscriberDataStore.get(aSubscriberId);
	}
	
	public void addSubscriberData(SubscriberData aSubscriberData)
	{
		// Keyed by subscriber id, so a second entry with the same id replaces the first.
		subscriberDataStore.put(aSubscriberData.getSubscriber().getId(), aSubscriberData);
	}
	
	public Subscriber getSubscriber(String aSubscriberId)
	{
		SubscriberData data = subscriberDataStore.get(aSubscriberId);
		return (data == null) ? null : data.getSubscriber();
	}
	
	public void removeSubscriber(Subscriber subscriber)
	{
		subscriberDataStore.remove(subscriber.getId());
	}
	
	public Map<String, Channel> getChannelMap()
	{
		return channelMap;
	}
	
	public void setMaskedKeyVsWebRootPath(String maskedKey, String webRootPath)
	{
		maskedKeyVsWebRootPath.put(maskedKey, webRootPath);
	}
	
	public String getWebRootPath(String maskedAuthkey)
	{
		return maskedKeyVsWebRootPath.get(maskedAuthkey);
	}
	
	public String clearWebRootPathEntry(String maskedKey)
	{
		return maskedKeyVsWebRootPath.remove(maskedKey);
	}
	
	public void setMaskedKeyVsCFAuth(String maskedAuthkey, String orgAuthKey)
	{
		maskedKeyVsCFAuthMap.put(maskedAuthkey, orgAuthKey);
	}
	
	public String getCFAuthKey(String maskedAuthkey)
	{
		return maskedKeyVsCFAuthMap.get(maskedAuthkey);
	}
	
	public String clearCFAuthKeyEntry(String maskedAuthkey)
	{
		return maskedKeyVsCFAuthMap.remove(maskedAuthkey);
	}

	static public void clearApplicationData(String appName)
	{
		// The manager is removed from the table first, so a later getInstance for this name
		// creates a fresh one.
		ChannelManager managerInstance = (ChannelManager)appNameVsChannelManager.remove(appName);
		
		if(managerInstance != null)
		{
			managerInstance.subscriberDataStore.clear();
			managerInstance.maskedKeyVsCFAuthMap.clear();
			managerInstance.maskedKeyVsWebRootPath.clear();
			for(Map.Entry<String, Channel> channelEntry : managerInstance.channelMap.entrySet())
			{
				Channel channel = channelEntry.getValue();
				// Every top-level channel is stopped before the map is cleared.
				channel.stop();
			}
			managerInstance.channelMap.clear();
		}
	}
	
	/**
	 * Carries the component name and channel name as public fields for error reporting.
	 */
	public static class InvalidListenerException extends ApplicationException
	{
		public String cfc;
		public String channel;
		
		public InvalidListenerException(String cfc, String channel)
		{
			this.cfc = cfc;
			this.channel = channel;		
		}
	}
}
