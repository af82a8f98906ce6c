package coldfusion.monitor.jetty.server;

/**
 * The <code>MonitoringServerSettings</code> is a simple class containing 
 * constants to be used by other classes
 */
public class MonitoringServerSettings {
	
	/**	HTML */
	public static final String HTML = ".html";
	
	/** Name of jetty xml file */
	public static final String JETTY_XML = "jetty.xml";
	
	/** Constant for request path for Flash Remoting */
	public static final String FLEX2GATEWAY = "/flex2gateway";

	/** Constant for path of crossdomain.xml used by flash */
	public static final String CROSSDOMAIN_XML = "/crossdomain.xml";
	
	/** Normal crossdomain.xml */
	public static final String JETTYCROSSDOMAIN_XML = "crossdomain.xml";
	
	/** Request path for the CFIDE administrator help */
	public static final String CFIDE_ADMINISTRATOR_HELP = "/CFIDE/administrator/help";

	/**Request path for server monitor snapshot */
	public static final String DISPLAYSNAPSHOT_REQ= "/CFIDE/administrator/monitor/display_snapshot.cfm";
	
	/** Constant for request path for CFIDE administrator monitor */
	public static final String CFIDE_ADMINISTRATOR_MONITOR = "/CFIDE/administrator/monitor";
	
	/** Constant for / */
	public static final String SLASH = "/";

	/* Constants for finding resource file names */
	/** Resource file for English */
	public static final String EN_RESOURCE_FILE = "/CFIDE/administrator/monitor/smresource_en.xml";

	/**  Resource file for Japanese */
	public static final String JA_RESOURCE_FILE = "/CFIDE/administrator/monitor/smresource_jp.xml";

	/**  Multi server resource file for English */
	public static final String EN_MULTISERVER_RESOURCE_FILE = 
		"/CFIDE/administrator/monitor/multiserver_resource_en.xml";

	/**  Multi server resource file for Japanese */
	public static final String JA_MULTISERVER_RESOURCE_FILE = 
		"/CFIDE/administrator/monitor/multiserver_resource_jp.xml";

	/** String for multi server localization files */
	public static final String LOCALISEDVARIABLES_MULTISERVER_CFM = 
		"localisedvariables-multiserver.cfm";

	/** String for single server localization files */
	public static final String LOCALISEDVARIABLES_CFM = "localisedvariables.cfm";

	/** Launch server monitor file */
	public static final String LAUNCH_MONITOR_FILENAME = 
		"/CFIDE/administrator/monitor/launch-monitor";

	/** Launch multi server monitor file */
	public static final String LAUNCH_MULTIMONITOR_FILENAME = 
		"/CFIDE/administrator/monitor/launch-multiservermonitor";
	

	/** String constant for true */
	public static final String TRUE ="true";

	/** Start string of html response */
	public static final String HTML_RESP_STARTSTR = "<html><body><br/><br/> <b>";

	/** End string of html response */
	public static final String HTML_RESP_ENDSTR = "</b></body></html>";
	
	
}
