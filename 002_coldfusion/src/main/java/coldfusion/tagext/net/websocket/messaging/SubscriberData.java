/*
 * Pairs one Subscriber with a map from channel name to the header parsed by
 * ChannelUtil.parseRequestHeader. The constructor records the first subscription from its token,
 * and each later subscribe token adds or replaces an entry.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A subscriber and, per channel it subscribed to, the request header (custom options and
 * selector) it sent with that subscription. Channel names are matched without regard to case.
 */
public class SubscriberData {
	private final Subscriber subscriber;
	/**
	 * The case-insensitive order makes "Chat" and "chat" one entry. The synchronized wrapper
	 * guards single calls, but iterating the map returned below still needs a lock on the map
	 * itself.
	 */
	private final Map<String, ChannelRequestHeader> subscriberRequestInfoMap =
			Collections.synchronizedMap(new TreeMap<String, ChannelRequestHeader>(String.CASE_INSENSITIVE_ORDER));

	public SubscriberData(AbstractClientConnection aConnector, TokenMap aToken) {
		this.subscriber = new Subscriber(aConnector);
		parseSubscriberRequestInfo(aToken);
	}

	public Subscriber getSubscriber() {
		return subscriber;
	}

	/** Records the header of the subscription the token asks for, under its "channel". */
	public void parseSubscriberRequestInfo(TokenMap aToken) {
		String channel = aToken.getString(ChannelConstants.CHANNEL);
		// A token without a channel records nothing.
		if (channel != null)
			subscriberRequestInfoMap.put(channel, ChannelUtil.parseRequestHeader(aToken));
	}

	public ChannelRequestHeader getWSRequestInfo(String channel) {
		return subscriberRequestInfoMap.get(channel);
	}

	public void removeWSRequestInfo(String channel) {
		subscriberRequestInfoMap.remove(channel);
	}

	public Map<String, ChannelRequestHeader> getSubscriberRequestInfoMap() {
		return subscriberRequestInfoMap;
	}
}
