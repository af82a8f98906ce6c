/*
 * Wraps a client connection with the channel list it belongs to, identified only by its connection
 * id.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One WebSocket connection as a channel subscriber: its connection id and the (lower-cased)
 * names of the channels it is subscribed to. Two subscribers are equal when their ids are.
 */
public class Subscriber {
	private final String id;
	private final AbstractClientConnection connector;
	/**
	 * A copy-on-write list lets other threads iterate the channels while one is added or removed.
	 */
	private final List<String> channels = new CopyOnWriteArrayList<String>();

	public Subscriber(AbstractClientConnection connector) {
		this.connector = connector;
		// The id is read once at construction. equals and hashCode use only this id, so two
		// Subscriber objects for the same connection collapse to one entry in a set.
		this.id = connector.getConnectionId();
	}

	public String getId() {
		return id;
	}

	public AbstractClientConnection getConnector() {
		return connector;
	}

	public List<String> getChannels() {
		return channels;
	}

	public void addChannel(String channel) {
		// Duplicates are kept out using exact, case-sensitive String.equals, so callers must pass
		// names in a consistent case.
		if (!channels.contains(channel))
			channels.add(channel);
	}

	public void removeChannel(String channel) {
		channels.remove(channel);
	}

	public boolean equals(Object o) {
		return o instanceof Subscriber && id.equals(((Subscriber) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}
