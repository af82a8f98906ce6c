package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.webdav.WebDAVExceptions;
import coldfusion.exchange.webdav.WebDAVLoginInfo;
import coldfusion.exchange.webservice.EWSException;
import coldfusion.exchange.webservice.EWSLoginInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.jsp.JspException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.URIException;

/**
 * Base class for CF Exchange tags
 */

public abstract class ExchangeTag extends GenericTag implements ExchangeConstants {

	// Folders available for adding / querying attachments
    protected static final int CALENDAR_FOLDER = 1;
    /**
     * These values select a branch in getAttachments and deleteAttachments.
     */
    protected static final int CONTACT_FOLDER  = 2;
    protected static final int TASK_FOLDER     = 3;
    protected static final int MAIL_FOLDER     = 4;

    // Exchange server version key in the application settings
    private static final String EXCHANGE_SERVER_VERSION = "exchangeserverversion";
	// Action for current tag invocation
	protected String action = null;

	// Login information
	protected String username   = null;
	protected String mailBoxName   = null;
	protected String password   = null;
	protected String server     = null;
	protected String protocol   = "http";
	protected int    port       = -1;
	protected String proxyHost  = null;
	protected int    proxyPort  = -1;

	// Connection information
	protected String connection = null;
	protected String name       = null;
	protected String notify     = null;
	protected String result     = null;
	protected String uid        = null;

	protected String attachmentPath = null;
	protected boolean generateuniquefilenames = false;

	protected String exchangeServerLanguage = "english";

	// Support for form based authentication
	protected boolean formBasedAuthentication = false;
	protected String exchangeApplicationName = "exchange";
	protected String formBasedAuthenticationUrl = null;
	
	protected String serverVersion = null;
		
	/**
	 * Default constructor
	 */
	public ExchangeTag() {
		super();
	}

	/**
	 * 	Returns tag's name attribute value
	 * 	@return String Name attribute var name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 	Sets tag's name attribute value
	 * 	@param name String Attribute value
	 */
	public void setName(String name) {
		// Blank values are rejected at set time, so name is either null, meaning the attribute was
		// absent, or non-blank.
		if (name == null || name.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("name");
		}

		this.name = name;
	}

	/**
	 * 	Returns tag's connection attribute value
	 * 	@return String Connection attribute var name
	 */
	public String getConnection() {
		return connection;
	}

	/**
	 * 	Returns tag's password attribute value
	 * 	@return String Password attribute value
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 	Returns tag's port attribute value
	 * 	@return int Port attribute value
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 	Returns tag's protocol attribute value
	 * 	@return String Protocol attribute value
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * 	Returns tag's proxyHost attribute value
	 * 	@return String proxyHost attribute value
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * 	Returns tag's proxyPort attribute value
	 * 	@return int proxyPort attribute value
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * 	Returns tag's server attribute value
	 * 	@return String Server attribute value
	 */
	public String getServer() {
		return server;
	}

	/**
	 * 	Returns tag's username attribute value
	 * 	@return String Username  attribute value
	 */
	public String getUsername() {
		return username;
	}

	/**
	 *  Returns tag's server version attribute value
	 * 	@return String Version  attribute value
	 */
	public String getServerVersion() {
		//Check the application settings and return that version
		if ( null == serverVersion) {
			// The tag attribute takes precedence. Otherwise the value comes from the application
			// settings key "exchangeserverversion". Returns null when neither is set, and
			// createConnection then falls back to WebDAV 2003.
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
			if (appScope != null) {
				Map appSettings = appScope.getApplicationSettingsMap();
				if (appSettings != null) {
					return (String) appSettings.get(EXCHANGE_SERVER_VERSION);
				}
			}
		}		
		return serverVersion;		
	}
	
	/**
	 * 	Sets tag's connection attribute value
	 * 	@param connection String Connection attribute value
	 */
	public void setConnection(String connection) {
		if (connection == null || connection.trim().length() == 0) {
			ExchangeExceptions.throwInvalidConnectionException("connection", "\"\"");
		}
		this.connection = connection;
	}

	/**
	 * 	Sets tag's password attribute value
	 * 	@param password String Password attribute value
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 	Sets tag's port attribute value
	 * 	@param port int Port attribute value
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 	Sets tag's protocol attribute value
	 * 	@param protocol String Valid values are http or https
	 */
	public void setProtocol(String protocol) {
		// The protocol is stored lower-cased as "http" or "https", and any other value is
		// rejected. createConnection later compares it with "https" without regard to case.
		if (protocol.equalsIgnoreCase("http")) {
			this.protocol = "http";
		} else if (protocol.equalsIgnoreCase("https")) {
			this.protocol = "https";
		} else {
			ExchangeExceptions.throwInvalidProtocolException("protocol");
		}
	}

	/**
	 * 	Sets tag's proxyHost attribute value
	 * 	@param proxyHost String
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * 	Sets tag's proxyPort attribute value
	 * 	@param proxyPort int
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * 	Sets tag's server attribute value
	 * 	@param server String Server attribute value
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * 	Sets tag's username attribute value
	 * 	@param username String Username attribute value
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 	Sets tag's  server version attribute value
	 * 	@param serverVersion String serverversion attribute value
	 */
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	/**
	 * 	Returns tag's action attribute value
	 * 	@return String Action attribute value
	 */
	public String getAction() {
		return action;
	}

	/**
	 * 	Sets tag's action attribute value
	 * 	@param action String Action of the tag
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * 	Returns tag's notify attribute value
	 * 	@return String Notify attribute value
	 */
	public String getNotify() {
		return notify;
	}

	/**
	 * 	Returns tag's result attribute value
	 * 	@return String Result attribute value
	 */
	public String getResult() {
		return result;
	}

	/**
	 * 	Sets tag's result attribute value
	 * 	@param result String Result attribute value
	 */
	public void setResult(String result) {
		if (result == null || result.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("result");
		}
		this.result = result;
	}

	/**
	 * 	Sets tag's notify attribute value
	 * 	@param notify String Notify attribute value
	 */
	public void setNotify(String notify) {
		this.notify = notify;
	}


	/**
	 * 	Returns tag's uid attribute value
	 * 	@return String UID attribute value
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 	Sets tag's uid attribute value
	 * 	@param uid String UID of the object being worked with
	 */
	public void setUid(String uid) {
		if (uid == null || uid.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("uid");
		}
		this.uid = uid;
	}

	/**
	 * 	Returns tag's attachmentPath attribute value
	 * 	@return String Attachment path
	 */
	public String getAttachmentPath() {
		return attachmentPath;
	}

	/**
	 * 	Sets tag's attachmentPath attribute value
	 * 	@param attachmentPath String Attachment path
	 */
	public void setAttachmentPath(String attachmentPath) {
		if (attachmentPath == null || attachmentPath.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
		}

		this.attachmentPath = attachmentPath;
	}

	/**
	 * 	Sets tag's generateuniquefilenames attribute value
	 * 	@param b boolean generateuniquefilenames attribute value
	 */
	public void setGenerateuniquefilenames(boolean b) {
		generateuniquefilenames = b;
	}
	
	/**
	 * 	Gets tag's generateuniquefilenames attribute value
	 */
	public boolean isGenerateuniquefilenames() {
		return generateuniquefilenames;
	}	
	
	/**
	 *  Gets the tag's mailBoxName attribute value for
	 *  mailBoxName
	 *  @return String mailBoxName
	 */
	public String getMailBoxName() {
		return mailBoxName;
	}

	/**
	 *  Sets the tag's mailBoxName attribute value for
	 *  mailBoxName
	 *  @param String mailBoxName
	 */
	public void setMailBoxName( String  mailBoxName) {
		this.mailBoxName = mailBoxName;
	}

	/**
	 * 	Gets tag's exchangeserverlanguage attribute value
	 * 	@return String Exchange Server Language
	 */
	public String getExchangeServerLanguage() {
		return exchangeServerLanguage;
	}

	/**
	 * 	Sets tag's language attribute value.
	 * 	@param language Exchange server language
	 */
	public void setExchangeServerLanguage(String language) {
		exchangeServerLanguage = language;
	}
	
	/**
	 * 	Returns tag's formBasedAuthentication attribute value
	 * 	@return boolean formBasedAuthentication attribute value
	 */
	public boolean isFormBasedAuthentication() {
		return formBasedAuthentication;
	}

	/**
	 * 	Sets tag's formBasedAuthentication attribute value
	 * 	@param formBasedAuthentication boolean formBasedAuthentication attribute value
	 */
	public void setFormBasedAuthentication(boolean formBasedAuthentication) {
		this.formBasedAuthentication = formBasedAuthentication;
	}	
	
	/**
	 * 	Returns tag's exchangeapplicationname parameter value for form based authentication
	 * 	@return String exchangeApplicationName attribute value
	 */
	public String getExchangeApplicationName() {
		return exchangeApplicationName;
	}

	/**
	 * 	Returns tag's formbasedAuthenticationUrl parameter value
	 * 	@return String formbasedAuthenticationUrl attribute value
	 */
	public String getFormBasedAuthenticationUrl() {
		return formBasedAuthenticationUrl;
	}

	/**
	 * 	Sets tag's formbasedAuthenticationUrl parameter value
	 *  @param String formbasedAuthenticationUrl value
	 */
	public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
		this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
	}	
	
	/**
	 * 	Sets tag's exchangeapplicationname parameter value
	 *  @param String exchangeApplicationName attribute value
	 */
	public void setExchangeApplicationName(String websiteName) {
		exchangeApplicationName = websiteName;
	}	
	
	/**
	 * 	Creates & returns an exchange connection
	 * 	@return ExchangeConnection Exchange connection
	 */
	protected ExchangeConnection createConnection() {

		if (getUsername() == null) {
			throw new RequiredAttributesException(getTagPublicName(), "username");
		}

		if (getServer() == null) {
			throw new RequiredAttributesException(getTagPublicName(), "server");
		}
		ExchangeLoginInfo loginInfo = null;
		String version = getServerVersion();
		// Version names match without regard to case. 2003 and 2007 use WebDAV login info, and
		// 2010 and 2013 use EWS. When neither the tag nor the application settings give a version,
		// WebDAV 2003 is used. An unknown version must throw here, since loginInfo would still be
		// null below.
		if( null != version) {
			if ( version.equalsIgnoreCase("2007")){
				loginInfo = new WebDAVLoginInfo(2007);	
			} else if ( version.equalsIgnoreCase("2010") ) {
				loginInfo = new EWSLoginInfo(2010);
			} else if ( version.equalsIgnoreCase("2013") ) {
				loginInfo = new EWSLoginInfo(2013);
			} else if ( version.equalsIgnoreCase("2003")) {
				loginInfo = new WebDAVLoginInfo(2003);
			} else {
				//throw invalid exception
				ExchangeExceptions.throwInvalidAttributeValueException("serverversion");				
			}
		}else {
			loginInfo = new WebDAVLoginInfo(2003);
		}
			
		loginInfo.setExchangeHost(getServer());
		loginInfo.setMailId(getUsername());
		loginInfo.setUserPassword(getPassword());
		loginInfo.setProtocol(getProtocol());
		loginInfo.setPort(getPort());
		loginInfo.setProxyHost(getProxyHost());
		loginInfo.setMailBoxName(getMailBoxName());
		loginInfo.setExchangeServerLanguage(exchangeServerLanguage);
		loginInfo.setFormBasedAuthentication(formBasedAuthentication);
		loginInfo.setExchangeAppName(exchangeApplicationName);
		loginInfo.setFormBasedAuthenticationUrl(formBasedAuthenticationUrl);

		// Only positive proxy ports are passed on, because the default -1 means no port was given.
		if (getProxyPort() > 0) {
			loginInfo.setProxyPort(getProxyPort());
		}

		ExchangeConnection con = null;

		try {
			// Any failure building the connection is reported as a connection error. con is used
			// without a null check below, which holds only because that call throws.
			con = ExchangeConnectionFactory.createExchangeConnection(loginInfo);
		}catch(Throwable t){
			ExchangeExceptions.throwExchangeConnectionException();
		}

		// Map login failures to specific exceptions
		try {
			// Login failures are translated by type and message into specific application errors.
			// A URIException whose message mentions "user required", or an HTTP 401, becomes
			// access denied. 404, 403 and 503 get their own errors naming the server, and any
			// other HTTP code gets a generic HTTP error.
			con.login();
		} catch(URIException ue) {
			String reason= ue.getMessage();
			if ( reason.indexOf("user required") >= 0) {
				ExchangeExceptions.throwExchangeConnectionAccessDeniedException();
			}
			ExchangeExceptions.throwExchangeLoginException();
		} catch(HttpException he) {
			int code = he.getReasonCode();
			if (code == 401) {
				ExchangeExceptions.throwExchangeConnectionAccessDeniedException();
			} else if ( code == 404 ) {
				ExchangeExceptions.throwExchangeWebAppNotFoundException(code, getServer());
			} else if ( code == 403 ) {
				ExchangeExceptions.throwExchangeHttp403Exception(code, getServer());	
			} else if ( code == 503 ) {
				ExchangeExceptions.throwExchangeServiceUnavailableException(code, getServer());
			}
			ExchangeExceptions.throwExchangeHttpException(code);
		} catch ( SSLHandshakeException hse) {
			ExchangeExceptions.throwExchangeSSLHandshakeException(getServer());
		} catch (ConnectException ce) {
			String msg = ce.getMessage();
			// The exception is matched on its message text. "refused" and "timeout" select
			// specific errors, and any other message is passed through along with the server name.
			if ( msg.indexOf("refused") >= 0) {
				ExchangeExceptions.throwConnectionRefusedException(getServer());
			} else if ( msg.indexOf("timeout") >= 0) {
				ExchangeExceptions.throwConnectionTimeoutException(getServer());
			}else {
				ExchangeExceptions.throwConnectionException(getServer(), ce.getMessage());
			}
		} catch( UnknownHostException uhe) {
			ExchangeExceptions.throwUnknownExchangeHostException(getServer());
		} catch(EWSException ewsE) {
			// The EWS error is rethrown unchanged so the broader Throwable handler below cannot
			// replace it with a generic login failure. This catch must stay ahead of that one.
			throw ewsE;
		} catch (Throwable t) {
			// Anything not matched above is reported as a login failure, with a separate error
			// when the protocol is https.
			if ( loginInfo.getProtocol().equalsIgnoreCase("https")) {
				ExchangeExceptions.throwExchangeHttpsLoginException();
			}
			else {
				ExchangeExceptions.throwExchangeLoginException();
			}
		}
		

		// The connection is stored under the connection name only after login succeeds, so a
		// failed login never leaves a variable behind.
		if (getConnection() != null) {
			pageContext.setAttribute(getConnection(), con);
		}

		return con;
	}

	/**
	 * 	Closes & removes the connection bound to the name checking for
	 * 	various validations & typecasting exceptions in the process
	 */
	protected void closeConnection() {

		String connectionName = getConnection();

		if (connectionName == null) {
			throw new RequiredAttributesException(getTagPublicName(), "connection");
		}

		if (connectionName.trim().length() == 0) {
			ExchangeExceptions.throwInvalidConnectionException("connection", connectionName);
		}

		// findAttribute searches the page, request, session and application scopes in that order,
		// so a connection stored in any of them can be closed here.
		Object stored = pageContext.findAttribute(connectionName);

		if (stored != null && stored instanceof ExchangeConnection) {

			// Errors while closing are ignored so that the variable is still removed.
			// PageContext.removeAttribute with only a name removes it from every scope.
			try {
				((ExchangeConnection)stored).closeConnection();
			}catch(Throwable e) {}

			pageContext.removeAttribute(connectionName);

		}else {
			ExchangeExceptions.throwInvalidConnectionVariableException(getConnection());
		}
	}

	/**
	 * 	Returns the exchange connection bound to this tag
	 * 	@param create boolean Create a new connection if not already cached
	 * 	@return ExchangeConnection Connection to the exchange server
	 */
	protected ExchangeConnection getConnection(boolean create) {

		// A named connection must already exist, be an ExchangeConnection and be open. A new one
		// is never opened in that case. Without a connection name, null is returned unless create
		// is true.
		String conVar = getConnection();

		if (conVar != null) {

			Object conObj = pageContext.findAttribute(getConnection());

			if (conObj == null) {
				ExchangeExceptions.throwInvalidConnectionVariableException(conVar);
			}

			if (!(conObj instanceof ExchangeConnection)) {
				ExchangeExceptions.throwInvalidConnectionException("connection", conVar);
			}

			ExchangeConnection con = (ExchangeConnection)conObj;

			if (!con.isOpen()) {
				ExchangeExceptions.throwConnectionClosedException("connection", conVar);
			}
			return con;
		}else if (!create) {
			return null;
		}

		return createConnection();
	}

	/**
	 * 	Gets & verifies tag's boolean attribute
	 * 	@param aMap Map Tag attribute map
	 * 	@param key String Boolean attribute's key
	 * 	@param required boolean Required or not
	 * 	@return Boolean Boolean value or null if not required and missing
	 */
	protected Boolean getBooleanAttribute(Map aMap, String key, boolean required) {

		// Returns null only when the key is absent and not required. A present value must pass
		// IsBoolean. The int, float and date getters below follow the same rule.
		if (!aMap.containsKey(key)) {
			if (required) {
				throw new RequiredAttributesException(getTagPublicName(), key);
			}
			return null;
		}

		if (!CFPage.IsBoolean(aMap.get(key))) {
			ExchangeExceptions.throwInvalidBooleanValueException(key);
		}
		return Cast._boolean(aMap.get(key)) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * 	Gets & verifies tag's numeric attribute
	 * 	@param aMap Map Tag attribute map
	 * 	@param key String Numeric attribute's key
	 * 	@param required boolean Required or not
	 * 	@return Integer Integer value or null if not required and missing
	 */
	protected Integer getIntAttribute(Map aMap, String key, boolean required) {

		if (!aMap.containsKey(key)) {
			if (required) {
				throw new RequiredAttributesException(getTagPublicName(), key);
			}
			return null;
		}

		if (!CFPage.IsNumeric(aMap.get(key))) {
			ExchangeExceptions.throwInvalidNumericValueException(key);
		}
		return new Integer(Cast._int(aMap.get(key)));
	}

	/**
	 * 	Gets & verifies tag's float attribute
	 * 	@param aMap Map Tag attribute map
	 * 	@param key String Numeric attribute's key
	 * 	@param required boolean Required or not
	 * 	@return Float Float value or null if not required and missing
	 */
	protected Float getFloatAttribute(Map aMap, String key, boolean required) {

		if (!aMap.containsKey(key)) {
			if (required) {
				throw new RequiredAttributesException(getTagPublicName(), key);
			}
			return null;
		}

		if (!CFPage.IsNumeric(aMap.get(key))) {
			ExchangeExceptions.throwInvalidNumericValueException(key);
		}
		// The double is narrowed to float, so precision beyond about seven significant digits is
		// lost.
		return new Float((float)Cast._double(aMap.get(key)));
	}

	/**
	 * 	Gets & verifies tag's date attribute
	 * 	@param aMap Map Tag attribute map
	 * 	@param key String Date attribute's key
	 * 	@param required boolean Required or not
	 * 	@return Date Date value or null if not required and missing
	 */
	protected Date getDateAttribute(Map aMap, String key, boolean required) {

		if (!aMap.containsKey(key)) {
			if (required) {
				throw new RequiredAttributesException(getTagPublicName(), key);
			}
			return null;
		}

		if (!CFPage.IsDate(aMap.get(key))) {
			ExchangeExceptions.throwInvalidDateValueException(key);
		}
		return Cast._Date(aMap.get(key));
	}

	/**
	 * 	Gets & verifies tag's string attribute
	 * 	@param aMap Map Tag attribute map
	 * 	@param key String String attribute's key
	 * 	@param required boolean Required or not
	 * 	@return String String value or null if not required and missing
	 */
	protected String getStringAttribute(Map aMap, String key, boolean required) {

		if (!aMap.containsKey(key)) {
			if (required) {
				throw new RequiredAttributesException(getTagPublicName(), key);
			}
			return null;
		}
		// The value is converted with toString, not validated, so any type is accepted.
		return aMap.get(key).toString();
	}

	/**
	 * 	Checks the "notify" flag
	 * 	@return boolean Validated notify attribute
	 */
	protected boolean isNotify() {

		String strValue = getNotify();

		// notify defaults to true when the attribute is absent.
		if (strValue == null) {
			return true;
		}

		if (!CFPage.IsBoolean(strValue)) {
			ExchangeExceptions.throwInvalidBooleanValueException("notify");
		}

		return Cast._boolean(strValue);
	}

	/**
	 *	Processes exchange exceptions
	 *	@param	t	Throwable	Throwable to be mapped to an exchange exception
	 *	@throws ApplicationException	Exception
	 */
	public void processException(Throwable t) throws ApplicationException{
		// On a WebDAVExceptions, status codes 1 and 7 mark a bad attribute and 3 a missing one.
		// Code 2 hands its WebDAV code to processWebDAVStatusCode. RuntimeExceptions pass through
		// unchanged, and a ConnectException becomes a connection error. Anything else is logged
		// before a generic "Unknown" error is thrown.
		if(t instanceof WebDAVExceptions){
			WebDAVExceptions we = (WebDAVExceptions)t;
			switch(we.getStatusCode()){
				case 1:
				case 7:
					ExchangeExceptions.throwInvalidAttributeValueException(we.getAttributeName());
					break;
				case 2:
					processWebDAVStatusCode(we.getWebDAVCode());
					break;
				case 3:
					throw new RequiredAttributesException(getTagPublicName(), we.getAttributeName());
				case 4:
					ExchangeExceptions.throwExchangeUIDNotFoundException();
					break;
				case 5:
				case 6:
					ExchangeExceptions.throwGenericExchangeActionException(String.valueOf(we.getWebDAVCode()));
					break;
				case 8:
					ExchangeExceptions.throwInvalidStartEndTimeException();
					break;
				case 11:
					ExchangeExceptions.throwNewUIDNotFoundException();
					break;
			}
		}else if(t instanceof RuntimeException){
			throw (RuntimeException)t;
		}else if( t instanceof ConnectException ) {
			ExchangeExceptions.throwExchangeConnectionException();
		} else{
			CFLogs.APPLICATION_LOG.error(t);
			ExchangeExceptions.throwGenericExchangeActionException("Unknown");
		}
	}

	protected void processWebDAVStatusCode(int webDavStatusCode) throws ApplicationException {

		// No case here breaks, so each branch relies on its ExchangeExceptions call throwing. A
		// call that returned would fall into the next case and finally reach the generic exception
		// below, which also handles every status code not listed.
		switch (webDavStatusCode) {
			case 401:
				ExchangeExceptions.throwAccessDeniedException();
			case 400:
				ExchangeExceptions.throwBadRequestException();
			case 403:
				ExchangeExceptions.throwForbiddenRequestException();
			case 404:
				ExchangeExceptions.throwResourceNotFoundException();
			case 407:
				ExchangeExceptions.throwProxyAuthenticationRequiredException();
			case 408:
				ExchangeExceptions.throwRequestTimeoutException();
			case 409:
				ExchangeExceptions.throwResourceConflictException();
			case 410:
				ExchangeExceptions.throwResourceLostException();
			case 413:
				ExchangeExceptions.throwRequestEntityLargeException();
			case 423:
				ExchangeExceptions.throwResourceLockedException();
			case 424:
				ExchangeExceptions.throwExchangeRequestFailedException();
			case 425:
				ExchangeExceptions.throwInsufficientSpaceException();
			case 503:
				ExchangeExceptions.throwServiceUnavailableException();
			case 507:
				ExchangeExceptions.throwInsufficientStorageException();
		}
		ExchangeExceptions.throwGenericExchangeActionException(String.valueOf(webDavStatusCode));
	}

	/**
	 *	Returns attachments for calendar, contact, task or mail items
	 *	@param folderType int Folder types that allow for attachments
	 */
	protected void getAttachments(int folderType) {

		String uid = getUid();

		if (uid == null) {
			throw new RequiredAttributesException(getTagPublicName(), "uid");
		}

		String name = getName();

		if (name == null) {
			throw new RequiredAttributesException(getTagPublicName(), "name");
		}

		String path = getAttachmentPath();
		File pathDir = null;

		if (path != null) {

			// An existing path that is not a directory is rejected. A missing directory is created
			// along with all of its parents.
			pathDir = VFSFileFactory.getFileObject(path);

			if (pathDir.exists() && !pathDir.isDirectory()) {
				ExchangeExceptions.throwInvalidAttachmentDirectoryException(
					"attachmentPath", pathDir.getAbsolutePath());
			} else if (!pathDir.exists()) {

				// Create the whole directory hierarchy if it doesn't already exist
				pathDir.mkdirs();
			}
		}

		ExchangeConnection con = null;
		boolean getTempConnection = false;

		// A named connection is reused and left open for the caller. A connection opened here is
		// temporary and is closed at the end.
		con = getConnection(false);

		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}

		ArrayList attachments = null;

		try {
			// An unknown folderType matches no case and leaves attachments null.
			switch (folderType) {
				case CALENDAR_FOLDER:
					attachments = con.getAppointmentAttachments(uid, (path != null));
					break;
				case CONTACT_FOLDER:
					attachments = con.getContactAttachments(uid, (path != null));
					break;
				case TASK_FOLDER:
					attachments = con.getTaskAttachments(uid, (path != null));
					break;
				case MAIL_FOLDER:
					// A blank folder on a mail tag is treated as no folder. Other tags always pass
					// null.
					String folder = null;

					if (this instanceof ExchangeMailTag) {

						folder = ((ExchangeMailTag)this).getFolder();
						if (folder != null && folder.trim().length() == 0) {
							folder = null;
						}
					}
					attachments = con.getMessageAttachments(uid, (path != null), folder);
					break;
			}
		}catch(Throwable t) {
			processException(t);
		} finally {
			if (getTempConnection) {
				con.closeConnection();
			}
		}

		String dirPath = null;

		try {

			if (pathDir != null) {
				// dirPath stays null when no attachmentPath was given.
				dirPath = pathDir.getCanonicalPath();
			}
		} catch(IOException ie) {
			ExchangeExceptions.throwInvalidAttachmentDirectoryException("attachmentPath", path);
		}

		AttachmentQuery query = new AttachmentQuery();
		query.populate(attachments, dirPath, isGenerateuniquefilenames());

		pageContext.setAttribute(name, query);

	}

	/**
	 *	Deletes attachments for calendar, contact, task or mail items
	 *	@param folderType int Folder types that allow for attachments
	 */
	protected void deleteAttachments(int folderType) {

		String uid = getUid();

		if (uid == null) {
			throw new RequiredAttributesException(getTagPublicName(), "uid");
		}

		ExchangeConnection con = null;
		boolean getTempConnection = false;

		con = getConnection(false);

		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}

		try {
			switch (folderType) {
				case CALENDAR_FOLDER:
					con.deleteAppointmentAttachments(uid, null);
					break;
				case CONTACT_FOLDER:
					con.deleteContactAttachments(uid, null);
					break;
				case TASK_FOLDER:
					con.deleteTaskAttachments(uid, null);
					break;
				case MAIL_FOLDER:
					String folder = null;

					if (this instanceof ExchangeMailTag) {
						folder = ((ExchangeMailTag)this).getFolder();
						if (folder != null && folder.trim().length() == 0) {
							folder = null;
						}
					}
					con.deleteMessageAttachments(uid, null, folder);
					break;
			}
		}catch(Throwable t) {
			processException(t);
		} finally {
			if (getTempConnection) {
				con.closeConnection();
			}
		}
	}

	/**
	 * 	Reads the files listed in the path-separator delimited string
	 * 	and stores their names and contents in an object array
	 * 	@param attachmentPaths String File paths separated by the path separator
	 * 	@return Object[] Array holding the file names and the file contents
	 */
	protected Object[] readAttachmentFiles(String attachmentPaths) {

		if (attachmentPaths == null) {
			return null;
		}

		// Paths are split on the platform path separator, which is ";" on Windows and ":"
		// elsewhere. For example, "a.txt;b.pdf" on Windows gives two tokens and the names
		// {"a.txt", "b.pdf"}. An empty string, or one holding only separators, gives zero tokens
		// and is rejected.
		StringTokenizer tokenizer = new StringTokenizer(attachmentPaths, File.pathSeparator);

		int numTokens = tokenizer.countTokens();

		if (numTokens == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
		}

		String[] fileNames = new String[numTokens];
		Object[] fileContents = new Object[numTokens];

		int i = 0;

		while (tokenizer.hasMoreTokens()) {

			String path = tokenizer.nextToken().trim();

			Object[] fileInfo = readAttachmentFile(path);

			// readAttachmentFile returns the content at index 0 and the name at index 1. This
			// method returns the reverse order, names first and contents second, as parallel
			// arrays with matching indexes.
			fileNames[i] = (String)fileInfo[1];
			fileContents[i] = (byte[])fileInfo[0];

			i++;
		}

		return new Object[]{fileNames, fileContents};
	}

	/**
	 * Sets a field of an Exchange item or filter by its name: the setter "set" + field (any case)
	 * of one argument, the value cast to its type; a field it doesn't have is an invalid key.
	 */
	protected static void setField(Object target, String field, Object value, String tagName) {
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + field) && m.getParameterTypes().length == 1) {
				Class type = m.getParameterTypes()[0];
				try {
					m.invoke(target, type == String.class ? Cast._String(value)
							: type == Integer.class || type == int.class ? (Object) Integer.valueOf(Cast._int(value))
							: type == Float.class ? (Object) Float.valueOf((float) Cast._double(value))
							: type == Boolean.class || type == boolean.class ? (Object) Boolean.valueOf(Cast._boolean(value))
							: Date.class.isAssignableFrom(type) ? (Object) Cast._Date(value) : value);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
		ExchangeExceptions.throwInvalidAttributeKeyException(field, tagName);
	}

	/**
     *
     *	Validates the attribute types of the Map object passed in
     *
     */
    public void validateStruct(Map msg, HashMap validMessageAttributes, String tagName, String attribName) {

        //validate the map
        if(msg == null || msg.size() == 0) {
            ExchangeExceptions.throwInvalidStructValueException(attribName);
        }

        Set keys = msg.keySet();
        Iterator it = keys.iterator();

        // Ensure all supplied keys are valid attributes
        while (it.hasNext()){
            // Keys are upper-cased before lookup, so the valid-attribute map must hold upper-case
            // keys. Every key must be a String. A null or empty struct has already been rejected
            // above.
            String currKey = (String)it.next();

            // Check key exists in list of available attributes
            if (!validMessageAttributes.containsKey(currKey.toUpperCase())) {
                ExchangeExceptions.throwInvalidAttributeKeyException(currKey, tagName);
            }
        }
    }

    /**
     *
     *	Validates an attribute (Key)
     *
     */
    public boolean isValidAttributeKey( String attribName, HashMap validFilterAttributes){
    	// Check key exists in list of available filter attributes
    	return validFilterAttributes.containsKey(attribName.toUpperCase());
    }

	/**
	 * 	Reads the file passed in as a byte array & returns its name
	 * 	@param path String File path
	 * 	@return Object[] File content & file name stored in an object array
	 */
	private Object[] readAttachmentFile(String path) {

		InputStream inStream = null;

		try {
			File attachFile = VFSFileFactory.getFileObject(path);

			if (!attachFile.exists() || !attachFile.isFile() || !attachFile.canRead()) {
				ExchangeExceptions.throwExchangeAttachmentIOException(path);
			}

			inStream = VFSFileFactory.getInputStream(attachFile);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int bytesRead = 0;

			// The file is read in 1024-byte chunks until read reports no more bytes, and the whole
			// file is held in memory.
			while ((bytesRead = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, bytesRead);
			}

			byte[] fileContent = outStream.toByteArray();

			outStream.close();

			return new Object[]{fileContent, attachFile.getName()};

		}catch(Exception e) {
			// Any failure, including the exists, isFile and canRead check above, surfaces as an
			// attachment IO error naming the path. The finally block closes the input stream in
			// every case.
			ExchangeExceptions.throwExchangeAttachmentIOException(path);
		}finally {
			if (inStream != null) {
				try {
					inStream.close();
				}catch(IOException e) {}
			}
		}
		return null;
	}

	/**
	 * 	Casts the value passed in to an int handling cast exceptions
	 * 	Calling this method enables us to use i18n messages & throw
	 * 	comprehensive exceptions with attribute names
	 * 	@param value Object Value to be cast to an int
	 * 	@param attributeName String Name of the attribute
	 * 	@return int
	 */
	public static int castInt(Object value, String attributeName) {
		try {
			return Cast._int(value);
		}catch(Exception e) {
			ExchangeExceptions.throwInvalidNumericValueException(attributeName);
		}
		// This is never called, added just to avoid a compilation error
		return -1;
	}

	/**
	 * 	Casts the value passed in to a boolean handling cast exceptions
	 * 	Calling this method enables us to use i18n messages & throw
	 * 	comprehensive exceptions with attribute names
	 * 	@param value Object Value to be cast to a boolean
	 * 	@param attributeName String Name of the attribute
	 * 	@return boolean
	 */
	public static boolean castBoolean(Object value, String attributeName) {
		try {
			return Cast._boolean(value);
		}catch(Exception e) {
			ExchangeExceptions.throwInvalidBooleanValueException(attributeName);
		}
		// This is never called, added just to avoid a compilation error
		return false;
	}

	/**
	 * 	Casts the value passed in to a Date handling cast exceptions
	 * 	Calling this method enables us to use i18n messages & throw
	 * 	comprehensive exceptions with attribute names
	 * 	@param value Object Value to be cast to a date
	 * 	@param attributeName String Name of the attribute
	 * 	@return Date
	 */
	public static Date castDate(Object value, String attributeName) {
		try {
			return Cast._Date(value);
		}catch(Exception e) {
			ExchangeExceptions.throwInvalidDateValueException(attributeName);
		}
		// This is never called, added just to avoid a compilation error
		return null;
	}

	/**
	 * Validate the importance param
	 *
	 */
	protected boolean validateImportance( String importance ) {
		// The comparison ignores case, so "HIGH" and "High" are both accepted.
		if( importance.equalsIgnoreCase("high")
				||importance.equalsIgnoreCase("low")
				||importance.equalsIgnoreCase("normal")) {
			return true;
		}
		return false;
	}

	/**
	 * Validate the sensitivity param
	 *
	 */
	protected boolean validateSensitivity( String sensitivity ) {
		if( sensitivity.equalsIgnoreCase("private")
				||sensitivity.equalsIgnoreCase("personal")
				||sensitivity.equalsIgnoreCase("company-confidential")
				||sensitivity.equalsIgnoreCase("normal")) {
			return true;
		}
		return false;
	}

	/**
	 *	Start tag handler
	 *	@throws javax.servlet.jsp.JspException Exception
	 */
	public int doStartTag() throws JspException {
		super.doStartTag();
		// EVAL_BODY_INCLUDE evaluates the body straight into the current output without buffering.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 *	End tag handler
	 *	@throws javax.servlet.jsp.JspException Exception
	 */
	public int doEndTag() throws JspException {
		super.doEndTag();
		// Use of the Exchange integration feature is recorded only after the base end-tag handling
		// completes.
		FeatureRouter.getInstance().allowFeature(EFRConstants.exchange_server_integration.intValue(), tagNameFromClass(), null);
		return EVAL_PAGE;
	}

	/**
	 *	Releases tag data
	 */
	public void release(){
		super.release();
		// Tag handlers may be reused, so each field returns to the default its declaration gives.
		// Keep these values in step with the field initializers.
		action     = null;
		attachmentPath = null;
		connection = null;
		name       = null;
		notify     = null;
		password   = null;
		port       = -1;
		protocol   = "http";
		proxyHost  = null;
		proxyPort  = -1;
		result     = null;
		server     = null;
		uid        = null;
		username   = null;
		mailBoxName = null;
		generateuniquefilenames = false;	
		exchangeServerLanguage = "english";
		formBasedAuthentication = false;
		exchangeApplicationName = "exchange";
		formBasedAuthenticationUrl = null;
		serverVersion = null;
	}
}
