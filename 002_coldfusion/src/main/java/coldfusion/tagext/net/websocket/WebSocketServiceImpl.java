/*
 * Holds and persists the WebSocket server settings, starts the server engine, and sets up
 * per-application messaging channels. load() reads each setting from the config file into a
 * ConfigMap and a matching field, and writes a default into the map for most missing keys so that
 * a later store() saves them. The setters write both the field and the map. They rely on load()
 * having assigned websocket_settings, and start() reads isEnabled and clustered as load() set
 * them. As an application event listener it builds each application's channels from its
 * "wschannels" setting. As an Observer of PasswordUtils it re-encrypts the stored keystore
 * password whenever the encryption seed changes.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelConstants;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.server.WebSocketEngine;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletContext;

/**
 * Takes part in three flows: service lifecycle (load/start/store), application events for
 * channels, and Observer callbacks that carry the password seed.
 */
public class WebSocketServiceImpl extends ServiceBase implements WebSocketService, ApplicationEventListener, Observer{
	
	/**
	 * A shared empty argument array, passed when each channel listener's init method is invoked.
	 */
	private static final Object[] noArgs = new Object[0];
	
	/**
	 * Static, so every instance shares the context that the last start() call set.
	 */
	private static ServletContext mServletContext;
	private File configFile;
    private final int DEFAULT_PORT = 8575;
    private final int DEFAULT_MULTICAST_PORT = 45566;
    private final int DEFAULT_SSL_PORT = 8543;
    private final int DEFAULT_MAX_FRAME_SIZE = 1024;
    private final int DEFAULT_SOCKET_TIME_OUT = 300;
    private final String FLASH_POLICY_PORT = "flashPolicyPort";
    private final String CLUSTERED = "clustered";
    private final String START_LISTENER_NORMAL_PORT = "startListenerOnNormalPort";
    private final String SSL_ENABLED = "sslEnabled";
    private final String SSL_PORT = "sslport";
    private final String KEY_STORE_LOCATION = "keystoreLocation";
    private final String KEY_STORE_PASSWORD = "keystorePassword";
    /**
     * Value types differ by key: ports are Strings, timeout and frame size are Integers, and flags
     * are Booleans. load() casts each key to its own type, so setters must keep to them.
     */
    protected ConfigMap websocket_settings;
    private WebSocketEngine webSocketEngine;
    private int port, multicastPort, flashPort;
    private int socketTimeOut, maxFrameSize;
    private boolean flashFallBackEnabled = true;
    private boolean loggingEnabled = false;
    private boolean isEnabled = true;
    private boolean clustered = false;
    private boolean normalPortListenerEnabled = true;
    private boolean isEnterpriseEdition = true;
    private boolean sslEnabled = false;
    /**
     * Replaced during load() by the stored port or by DEFAULT_SSL_PORT (8543), so 8443 only lasts
     * until load() runs.
     */
    private int sslPort = 8443;
    private String keyStoreLocation = null;
    private String keyStorePassword = null;
    /**
     * The encrypted form, which is the one kept in the map. keyStorePassword holds the decrypted
     * value.
     */
    private String encryptedKeyStorePassword = null;
    /**
     * Stays null until PasswordUtils notifies update() with a non-empty seed.
     */
    private String seed;
    private final String START_LISTENER_PROXY_CONNECT_PORT = "enableWebsocketOverProxyPort";
    private boolean isProxyEnabled;
	
    /**
     * The config file is watched for changes. If the cluster feature check throws, the edition is
     * treated as non-enterprise, and clustering is then never started.
     */
    public WebSocketServiceImpl(File configFile){
		this.configFile = configFile;
		setEnableWatch(true);
		setWatchFile(configFile);		
		try{
			FeatureRouter.getInstance().allowFeature(EFRConstants.websocket_cluster.intValue(), null);
		}catch(Exception e){
			isEnterpriseEdition = false;
		}
    }
    
    /**
     * The engine is always created so that isWebSocketServerRunning() has an object to query. It
     * is started, and this instance is registered for application events, only when the service is
     * enabled.
     */
    public void start(ServletContext context) throws ServiceException{
    	super.start();
    	mServletContext = context;
    	webSocketEngine = new WebSocketEngine();
    	if(isEnabled){    	
        	EventListeners.addApplicationEventListener(this);
        	webSocketEngine.start(this);
        }
    
    	// Clustering depends only on the clustered flag and the edition, not on isEnabled. A
    	// failure here is logged, so it does not stop start().
    	if(clustered && isEnterpriseEdition){
	    	try{
		    	WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
		    	clusterManager.initializeClusterSetting(this);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		CFLogs.SERVER_LOG.info("Cluster initialization for WebSocket failed. Verify assigned multicast port "+multicastPort+" is not in use.");
	    	}
    	}
    }
    
    /**
     * Setter changes exist only in memory until this writes the map back to the config file.
     */
    public void store() throws ServiceException
    {
        serialize(websocket_settings, configFile);

    }

    /**
     * Any cast or parse failure below, for example a non-numeric "port" string, is wrapped in a
     * ServiceException.
     */
    public void load() throws ServiceException
    {
        try {
        	// Registered first so that later seed changes reach update() and the stored password
        	// is re-encrypted.
        	PasswordUtils.getInstance().addObserver(this); 
            websocket_settings = (ConfigMap)deserialize(configFile);
            websocket_settings.init(this, "configuration");
            websocket_settings.setConfigMapListener(this);

            // The stored value must be a Boolean. Any other type makes the cast throw, and that
            // surfaces as a ServiceException.
            Boolean normalPortEnabled = (Boolean) websocket_settings.get(START_LISTENER_NORMAL_PORT);
            if (normalPortEnabled != null)
            	normalPortListenerEnabled = normalPortEnabled.booleanValue();
            else
                websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
            
            String portvalue = (String)websocket_settings.get("port");
            if (portvalue != null)
            {
                port = Integer.parseInt(portvalue);
            } else
            {
                port = DEFAULT_PORT;
                websocket_settings.put("port", DEFAULT_PORT + "");
            }

            String flashPortvalue = (String)websocket_settings.get(FLASH_POLICY_PORT);
            if (flashPortvalue != null)
            {
                flashPort = Integer.parseInt(flashPortvalue);
            } else
            {
                // The flash policy port defaults to 1243, stored as a String like the other ports.
                flashPort = 1243;
                websocket_settings.put(FLASH_POLICY_PORT, "1243");
            }

            // Cast to Number, so any numeric type is accepted. intValue() truncates, so a stored
            // 300.9 becomes 300.
            Number timeout = (Number)websocket_settings.get("socketTimeout");
            if (timeout != null)
            {
            	socketTimeOut = timeout.intValue(); 
            } else
            {
                socketTimeOut = DEFAULT_SOCKET_TIME_OUT;
                websocket_settings.put("socketTimeout", new Integer(DEFAULT_SOCKET_TIME_OUT));
            }
            
            Number frameSize = (Number)websocket_settings.get("maxFrameSize");            
            if (frameSize != null)
            {
            	maxFrameSize = frameSize.intValue();
            } else
            {
                maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
                websocket_settings.put("maxFrameSize", new Integer(DEFAULT_MAX_FRAME_SIZE));
            }
            
            // When the key is missing, the field keeps its initial true, which matches the default
            // written to the map.
            Boolean flashFallback = (Boolean)websocket_settings.get("flashFallBack");
            if (flashFallback != null)
            {
            	flashFallBackEnabled = flashFallback.booleanValue();
            } else
            {
                websocket_settings.put("flashFallBack", new Boolean(true));
            }
            
            Boolean websocketStart = (Boolean)websocket_settings.get("startWebSocketService");
            if (websocketStart != null)
            {
            	isEnabled = websocketStart.booleanValue(); 
            } else
            {
                websocket_settings.put("startWebSocketService", new Boolean(true));
            }
            
            String logLevel = (String)websocket_settings.get("logging");            
            // Only "debug", in any case, turns logging on. Any other value, or none, disables both
            // WebSocket loggers.
            if (logLevel != null && logLevel.equalsIgnoreCase("debug"))
            {
            	loggingEnabled = true;
            } else {
            	Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocket");
            	logger.setLoggingEnabled(false);
            	logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocketproxy");
            	logger.setLoggingEnabled(false);
            }
            
            String multicastPortvalue = (String)websocket_settings.get("multicastPort");
            if (multicastPortvalue != null)
            {
            	multicastPort = Integer.parseInt(multicastPortvalue);
            } else
            {
                multicastPort = DEFAULT_MULTICAST_PORT;
                websocket_settings.put("multicastPort", DEFAULT_MULTICAST_PORT + "");
            }
            
            Boolean clusteredVal = (Boolean)websocket_settings.get("clustered");
            if (clusteredVal != null)
            {
            	clustered = clusteredVal.booleanValue();
            } else
            {
                websocket_settings.put("clustered", new Boolean(false));
            }

            Boolean sslEnableStr = (Boolean)websocket_settings.get("sslEnabled");
            if (sslEnableStr != null)
            {
            	sslEnabled = sslEnableStr.booleanValue(); 
            } else
            {
                websocket_settings.put(SSL_ENABLED, new Boolean(false));
            }
            
            String sslPortvalue = (String)websocket_settings.get("sslport");
            if (sslPortvalue != null)
            {
                sslPort = Integer.parseInt(sslPortvalue);
            } else
            {
                sslPort = DEFAULT_SSL_PORT;
                websocket_settings.put("sslport", DEFAULT_SSL_PORT + "");
            }

            String keyStoreLocStr = (String)websocket_settings.get("keystoreLocation");
            if (keyStoreLocStr != null)
            {
            	keyStoreLocation = keyStoreLocStr; 
            } else
            {
                // When no location is stored, the map gets an empty string but the field stays
                // null, so getKeyStorePath() returns null until it is set.
                websocket_settings.put(KEY_STORE_LOCATION, "");
            }

            String keyStorePasswordStr = (String)websocket_settings.get(KEY_STORE_PASSWORD);
            if (keyStorePasswordStr != null)
            {
            	encryptedKeyStorePassword =  keyStorePasswordStr;
            	// The decryption uses whatever seed is current at load time.
            	keyStorePassword = decryptPassword(keyStorePasswordStr);
            } else
            {
                websocket_settings.put(KEY_STORE_PASSWORD, "");
            }
            // Defaults to true, but unlike the other keys no default is written into the map.
            Boolean wsProxyEnabled = (Boolean) websocket_settings.get(START_LISTENER_PROXY_CONNECT_PORT);
            if(wsProxyEnabled != null)
            	isProxyEnabled = wsProxyEnabled.booleanValue();
            else
            	isProxyEnabled = true;

        } catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }
    
    /**
     * Depends on start() having created the engine.
     */
    public boolean isWebSocketServerRunning(){
    	return webSocketEngine.isRunning();
    }
    
    public boolean isWebSocketServiceEnabled(){
    	return isEnabled;
    }
    
    public boolean isNormalPortListenerEnabled(){
    	return normalPortListenerEnabled;
    }
    
    /**
     * As with every setter here, the new value persists only after store().
     */
    public void setNormalPortListenerEnabled(boolean normalPortListenerEnabled){
    	this.normalPortListenerEnabled = normalPortListenerEnabled;
    	if(normalPortListenerEnabled)
    		websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
    	else
    		websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(false));
    }

    public boolean isClusterEnabled() {
    	return clustered;
    }
    
    /**
     * True only when clustering is configured and the feature check in the constructor succeeded.
     */
    public boolean isEnterpriseClusterEnabled(){
    	return clustered && isEnterpriseEdition;
    }
    
    public void setClusterEnabled(boolean clustered){
    	this.clustered = clustered;
    	if(this.clustered)
    		websocket_settings.put(CLUSTERED, new Boolean(true));
    	else
    		websocket_settings.put(CLUSTERED, new Boolean(false));
    }
    
    /**
     * Writes the map before the field, but start() checks isEnabled only once, so this takes
     * effect on the next start.
     */
    public void setWebSocketServiceEnabled(boolean enableWebSocket){       
        if (enableWebSocket)
            websocket_settings.put("startWebSocketService", new Boolean(true));
        else
            websocket_settings.put("startWebSocketService", new Boolean(false));
        isEnabled = enableWebSocket;
    }
  
    public int getPort(){
    	return port;
    }
    
    public int getMulticastPort(){
    	return multicastPort;
    }
    
    public int getFlashPolicyPort(){
    	return flashPort;
    }
    
    public int getSocketTimeOut(){
    	return socketTimeOut;
    }
    
    public int getMaxFrameSize(){
    	return maxFrameSize;
    }
    
    public ServletContext getServletContext(){
    	return mServletContext;
    }
    public void setFlashPolicyPort(int flashPort){
    	this.flashPort = flashPort;
   	    // Stored as a String because load() reads ports with a String cast and then parses them.
   	    websocket_settings.put(FLASH_POLICY_PORT, this.flashPort+"");
    }
    public void setPort(int port){
    	this.port = port;
   	    websocket_settings.put("port", this.port+"");
    }
    
    public void setMulticastPort(int multicastPort){
    	this.multicastPort = multicastPort;
   	    websocket_settings.put("multicastPort", this.multicastPort+"");
    }
    
    public boolean isFlashFallBackEnabled(){
    	return flashFallBackEnabled;
    }
    
    public void setFlashFallBackEnabled(boolean flashFallBack){
        if (flashFallBack)
            websocket_settings.put("flashFallBack", new Boolean(true));
        else
            websocket_settings.put("flashFallBack", new Boolean(false));
    	flashFallBackEnabled = flashFallBack;
    }
    
    public void setSocketTimeOut(int socketTimeOut){
    	this.socketTimeOut = socketTimeOut;    	
        // Stored as an Integer to match the Number cast in load().
        websocket_settings.put("socketTimeout", new Integer(this.socketTimeOut));
    }
    
    public void setMaxFrameSize(int maxFrameSize){
    	this.maxFrameSize = maxFrameSize;    	
        websocket_settings.put("maxFrameSize", new Integer(this.maxFrameSize));
    }

	public boolean isSSLEnabled() {
		return sslEnabled;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		websocket_settings.put("sslEnabled", new Boolean(sslEnabled));
		this.sslEnabled = sslEnabled;
	}

	public int getSSLPort() {
		return sslPort;
	}

	public void setSSLPort(int sslPort) {
		websocket_settings.put("sslport", sslPort+"");
		this.sslPort = sslPort;
	}

	public String getKeyStorePath() {
		return keyStoreLocation;
	}

	public void setKeyStorePath(String keyStorePath) {
		websocket_settings.put(KEY_STORE_LOCATION, keyStorePath);
		keyStoreLocation = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	
	public boolean isProxyEnabled(){
		return isProxyEnabled;

	}
	public void setProxyEnabled(boolean proxyEnabled){
		isProxyEnabled = proxyEnabled;
		// The boolean is autoboxed to a Boolean, which matches the Boolean cast in load().
		websocket_settings.put(START_LISTENER_PROXY_CONNECT_PORT, proxyEnabled);
	}
    public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * Stores the raw level string. Only "debug" sets the flag. Any other value disables both
	 * loggers and leaves the flag unchanged.
	 */
	public void setLoggingEnabled(String loggingEnabled) {
		websocket_settings.put("logging", loggingEnabled);
		if (loggingEnabled != null && loggingEnabled.equalsIgnoreCase("debug"))
        {
        	this.loggingEnabled = true;
        } else {
        	Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocket");
        	logger.setLoggingEnabled(false);
        	logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocketproxy");
        	logger.setLoggingEnabled(false);
        }
	}

    /**
     * Keeps the plain value for getKeyStorePassword(), encrypts it with the current seed, and
     * records the encrypted form in both the field and the map.
     */
    public void setKeyStorePassword(String password) {
    	this.keyStorePassword = password;
    	String encryptedPassword = encryptPassword(password);
    	encryptedKeyStorePassword = encryptedPassword;
    	setEncryptedKeyStorePassword(encryptedPassword);
    }
    
    /**
     * Updates only the map, so callers keep encryptedKeyStorePassword in step themselves.
     */
    public void setEncryptedKeyStorePassword(String password){
    	
		websocket_settings.put(KEY_STORE_PASSWORD, password);    	
    }

	public void beforeApplicationStart(ApplicationScope appScope){
        // Channels are set up before the application starts, so they exist before its code runs.
        initializeWebSocketChannels(appScope);
	}

	/**
	 * Reads a list of maps, each with "name" and "cfclistener". A null or empty list means there
	 * is nothing to do. The page path is switched to the application's path so that listener CFC
	 * names resolve relative to the application, and the finally block restores the caller's path.
	 * The first channel that fails stops the loop, and the channels after it are not initialized.
	 */
	private void initializeWebSocketChannels(ApplicationScope appScope) {
		List lChannelList = (List)appScope.getApplicationSettingsMap().get("wschannels");
		if(lChannelList == null || lChannelList.size() == 0)
			return;
		
		String oldPagePath = FusionContext.getCurrent().getPagePath();
		try{
			FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
			Iterator iter = lChannelList.iterator();
			while(iter.hasNext()){
				Map lChannelEntry = (Map)iter.next();
				String channelName = (String)lChannelEntry.get("name");
				String cfcName = (String)lChannelEntry.get("cfclistener");
				// A missing or blank listener name falls back to the base listener component.
				if(cfcName == null || cfcName.trim().length() == 0)
					cfcName = ChannelConstants.ListenerBaseComponent;
				
				// reset the page path for each channel before resolving its listener
				FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
				
				TemplateProxy listenerProxy = null;
				try{
					// Finds the CFC file through the current page context, then loads it as a
					// proxy from its absolute path.
					File cfcFile = TemplateProxyFactory.getTemplateFile(cfcName, FusionContext.getCurrent().pageContext);
					
					listenerProxy = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile.getAbsoluteFile());
					
					// call init
					Map metadata = (Map)listenerProxy.getMetadata();
					// The component metadata may name its own init method; without one, "init" is
					// used.
					String initMethod = (String)metadata.get("initmethod");
					initMethod = (initMethod == null) ? "init" : initMethod;
	
					// The method is invoked with no arguments, and only when the name resolves to
					// a UDFMethod. Otherwise no init call is made.
					if (listenerProxy.get(initMethod ) instanceof UDFMethod) {
						listenerProxy.invoke(initMethod , noArgs , FusionContext.getCurrent().pageContext);
					}
					
					// Registers the channel under the application's name. This is the same key
					// that beforeApplicationStop clears.
					ChannelManager.getInstance(appScope.getName()).initializeChannel(FusionContext.getCurrent().getServletContext(), appScope.getName(), channelName, listenerProxy);
				}catch(Throwable th){					
					// Catching Throwable means resolve, init and registration failures, including
					// Errors, all arrive as one exception type that carries the channel and
					// listener names.
					throw new ChannelInitializationException(th,channelName,cfcName);
				}
			}
		}finally{
			FusionContext.getCurrent().setPagePath(oldPagePath);
		}
	}
	
	/**
	 * A change is handled as a stop followed by a start, so existing channel data is cleared and
	 * every channel is rebuilt from the current settings.
	 */
	public void onApplicationChange(ApplicationScope appScope){
		beforeApplicationStop(appScope);
		beforeApplicationStart(appScope);
	}
	
	public void onApplicationStart(ApplicationScope appScope){}
	
	public void beforeApplicationStop(ApplicationScope appScope){
		// Drops all channel data kept for this application name.
		ChannelManager.clearApplicationData(appScope.getName());
	}

	public void onApplicationStop(ApplicationScope appScope) {}

    /**
     * Carries the names of the channel and listener that failed, so they can be reported alongside
     * the cause.
     */
    public static class ChannelInitializationException extends ApplicationException{
    	public String mChannelName;
    	public String mlistenerCFC;
    	
    	public ChannelInitializationException(Throwable th, String channelName, String listenerCFC){
    		super(th);
    		mChannelName = channelName;
    		mlistenerCFC = listenerCFC;
    	}
    }

	@Override
	public void update(Observable o, Object arg) {
		String oldSeed = seed;
		if(o instanceof PasswordUtils && arg != null && arg instanceof String){
			String seedVal = (String)arg;
			if(seedVal != null && seedVal.length() > 0){
				seed = seedVal;
				if(oldSeed == null){
					//set seed for the first time during Startup	
					return;
				}
				reEncryptPassword(oldSeed);
			}
		}
	}
	
	private void reEncryptPassword(String oldSeed) {
		// Seeds that match, ignoring case, are treated as unchanged, so no re-encryption takes
		// place.
		if(oldSeed.equalsIgnoreCase(seed)){
			return;
		}
		
		SecurityService security = ServiceFactory.getSecurityService();
		// Admin authentication is required before the stored password is rewritten.
		security.authenticateAdmin();		
		
		String oldKeyStorePassword = encryptedKeyStorePassword;			

		// Nothing is re-encrypted when no encrypted password is stored.
		if(oldKeyStorePassword != null &&  oldKeyStorePassword.length() > 0){
			try {
				// If this throws, the error is logged and both the field and the map keep the old
				// encrypted value.
				encryptedKeyStorePassword = PasswordUtils.reEncryptWithNewSeed(oldKeyStorePassword, oldSeed, seed);
				setEncryptedKeyStorePassword(encryptedKeyStorePassword);
            } catch (Exception e) {
            	CFLogs.SERVER_LOG.error(e);
            }
		}
	}
	
	private String encryptPassword(String password){
		return  PasswordUtils.encryptPassword(password, seed);

	}	
	
	private String decryptPassword(String password){
		return  PasswordUtils.decryptPassword(password, seed);
	}

	@Override
	public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
		
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();	
		
		if (password != null) {
			try{				
				password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);				
				encryptedKeyStorePassword = password;	
				setEncryptedKeyStorePassword(password);
			}catch(Exception e){
				CFLogs.SERVER_LOG.error(e);
			}				
		}
		
	}

}
