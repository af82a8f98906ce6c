/*
 * Holds the string keys and names that the channel messaging classes share: request type names,
 * listener component method names, and field keys for tokens and request headers. Channel reads
 * the published payload under DATA, stamps PUBLISHER_ID into the token, and copies CHANNEL_NAME
 * from each subscriber's custom options into the outgoing token.
 */
package coldfusion.tagext.net.websocket.messaging;

/**
 * ChannelConstants - Holds constants for channel
 */
public class ChannelConstants {	
	
	static final String NS_CHANNELS = "coldfusion.websocket.channels";
	
	/** The channel listener component. */
	public static String ListenerBaseComponent = "CFIDE.websocket.ChannelListener";
	
	public final static String VAR_CONNECTIONINFO = "_cf_connectioninfo";

	public final static String WEBSOCKET_CHANNELS = "wschannels";
	
	public final static String CFCLISTENER = "cfclistener";
	
	
	/**
	 * These are package-private, so only classes in this package can refer to them; public
	 * constants below are also reachable from other packages.
	 */
	static final String WELCOME = "welcome";
	static final String PUBLISH = "publish";
	static final String SUBSCRIBE = "subscribe";
	static final String UNSUBSCRIBE = "unsubscribe";
	static final String GET_SUBSCRIBERS = "getSubscribers";
	static final String GET_SUBSCRIBERS_COUNT = "getSubscriberCount";
	static final String GET_SUBSCRIPTIONS = "getSubscriptions";
	static final String INVOKE_AND_PUBLISH = "invokeAndPublish";
	static final String INVOKE = "invoke";
	
	// cfc method names
	static final String AUTHENTICATE_METHOD = "authenticate";
	static final String ALLOWSUBSCRIBE_METHOD = "allowsubscribe";
	static final String ALLOWPUBLISH_METHOD = "allowpublish";
	static final String BEFOREPUBLISH_METHOD = "beforepublish";
	static final String CANSENDMESSAGE_METHOD = "cansendmessage";
	static final String BEFORESENDMESSAGE_METHOD = "beforesendmessage";
	static final String AFTERUNSUBSCRIBE_METHOD = "afterunsubscribe";
	
	public final static String CONNECTIONINFO = "connectioninfo";
    /**
     * Channel.broadcastToken rejects a payload under this key whose length exceeds 1024 times the
     * service's maximum frame size, so a limit of 10 allows 10240 characters.
     */
    public final static String DATA = "data";
    public final static String CHANNEL = "channel";

    // FIELDS
    static final String APPLICATION_NAME = "appName";
    static final String AUTHKEY = "authKey";
    static final String SUBSCRIBETO = "subscribeTo";
    public final static String NAME = "name";
    public final static String ID = "id";

    // Subscriber information - Special fields
    static final String USERNAME = "username";
    static final String PASSWORD = "password";
    static final String CFC_NAME = "cfcName";
    static final String CFC_METHOD_NAME = "cfcMethod";
    static final String CFC_METHOD_ARGUMENTS = "methodArguments";
    static final String CUSTOM_OPTIONS = "customOptions";
    static final String REFERRER = "referrer";
    /**
     * Channel looks this key up in a subscriber's custom option map and writes the value into the
     * token sent out.
     */
    static final String CHANNEL_NAME = "channelname";

    public final static String CLIENT_ID = "clientid";
    /**
     * Channel sets this to the publishing connection's id, or to "0" when no connection is given.
     */
    static final String PUBLISHER_ID = "publisherid";
    public final static String AUTHENTICATED = "authenticated";

    // Authentication Information
    static final String ROLES = "roles";
    public final static String CONNECTIONTIME = "connectiontime";

    static final String SELECTOR = "selector";
    
    public final static String SUBSCRIBERINFO = "subscriberinfo"; 
    public final static String SUBSCRIBEDCHANNEL = "subscribedchannel";
    public final static String CHANNELS_SUBSCRIBEDTO = "channelssubscribedto";
    public final static String CHANNELS_NOT_SUBSCRIBEDTO = "channelsnotsubscribedto";
}
