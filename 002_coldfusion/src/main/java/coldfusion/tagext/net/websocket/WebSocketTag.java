/*
 * Renders the cfwebsocket tag as a client script that opens a WebSocket to the server. doStartTag
 * runs only when the WebSocket service is enabled and a normal, SSL or proxy listener is on;
 * otherwise it throws. It validates the channel list and port choice, and makes a random masked
 * id. It registers that id in the application's ChannelManager with the web root path and,
 * optionally, the login credential. It then emits a script that declares a variable named by the
 * name attribute and fills it from an onload init function. doEndTag writes the assembled head and
 * body through the htmlAssembler that doStartTag stored, then resets the attributes.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.MD5;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.AjaxImportTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.util.Utils;

import java.io.IOException;
import java.security.Permission;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

public class WebSocketTag extends GenericTag implements AjaxImport{
    /**
     * Returned by getPermission as the permission needed to run the tag.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfwebsocket");

    private static final String INIT_PREFIX = " ColdFusion.WebSocket.init(";
    private static final String WEBSOCKETS = "websockets";
    private static final SecureRandom secureRandom = new SecureRandom();
    
    public static final String IMPORT_TAGNAME = "CFWEBSOCKET";
    public static final String IMPORT_WEBSOCKET_CORE_JS = "/package/cfwebsocketCore.js";
    public static final String IMPORT_CFWEBSOCKET_JS = "/package/cfwebsocketChannel.js";
    
    private String onClose = null;
    private String onError = null;
    private String name = null;
    private String onMessage = null;
    private String onOpen = null;
    private String subscribeTo = null;
    /**
     * Defaults here must match the values release() restores, since release() puts the tag back to
     * this state.
     */
    private boolean useCFAuth = true;
    private boolean secure = false;
    /**
     * Tells an explicit secure="false" apart from an absent attribute; only setSecure clears it,
     * and validateAttribute treats the two cases differently.
     */
    private boolean secureAttributeNotSet = true;
    private HtmlAssembler htmlAssembler;

    public void setOnClose(String onClose) {
        this.onClose = onClose;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnMessage(String onMessage) {
        this.onMessage = onMessage;
    }

    public void setOnOpen(String onOpen) {
        this.onOpen = onOpen;
    }

    public void setUseCFAuth(boolean useCFAuth) {
        this.useCFAuth = useCFAuth;
    }    
    
    public void setSubscribeTo(String subscribeTo) {
        this.subscribeTo = subscribeTo;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
        this.secureAttributeNotSet = false;
    }
 
    protected Permission getPermission() {
        return tp;
    }
    
    /**
     * Adds three script imports, cfajax.js first and then the core and channel scripts.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(WebSocketTag.IMPORT_WEBSOCKET_CORE_JS);
        htmlAssembler.importJS(WebSocketTag.IMPORT_CFWEBSOCKET_JS);
    }
    
    public int doStartTag() throws JspException {

        onTagStart();
        WebSocketService wsService = ServiceFactory.getWebsocketService();
        if (wsService.isWebSocketServiceEnabled() && (wsService.isNormalPortListenerEnabled() || wsService.isSSLEnabled()  || wsService.isProxyEnabled()) ) {
        	// Must run before the init call is built, because it can switch secure to true.
        	validateAttribute();
            String maskedID = constructMaskedId();
            // Maps the masked id to the expanded web root "/", so later channel requests carrying
            // this id can be tied to this application's web root.
            ChannelManager.getInstance(fContext.getApplicationName()).setMaskedKeyVsWebRootPath( maskedID, Utils.expandPath("/", pageContext));
            String CFAuth;
            // With useCFAuth, the credential comes from the session when the application stores
            // login credentials there, and otherwise from the security cookie. A null credential
            // is not registered.
            if (useCFAuth) {
                if(storeSecurityKeyInSession())  {
                    Scope _sessionScope = (Scope) pageContext.findAttribute("session");
                    CFAuth = (String )_sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());
                } else {
                    CFAuth = SecurityScopeTracker.getSecurityCookie(pageContext);
                }
                if (CFAuth != null) {
                    ChannelManager.getInstance(fContext.getApplicationName()).setMaskedKeyVsCFAuth(maskedID,CFAuth);
                }
            }
            
            htmlAssembler = HtmlAssembler.getInstance(pageContext, false); 
            AjaxImportTag.generateImports(WebSocketTag.IMPORT_TAGNAME, htmlAssembler);

            htmlAssembler.openScriptTag();
            // Declares the named variable at script level so the init function below can assign
            // it.
            htmlAssembler.appendContent("var ").appendContent(name).appendContent(';');
            htmlAssembler.newLine();            
            // openFunction returns the generated function name, which is later registered as the
            // page onload handler.
            String functionName = htmlAssembler.openFunction(WEBSOCKETS, "init", true, true, null);
            // The argument order must match what ColdFusion.WebSocket.init expects. Name,
            // application name, masked id, channel list and servlet path are appended with true,
            // while the handler attributes and the boolean secure and proxy flags are appended as
            // given.
            htmlAssembler.appendContent(name).appendContent(" ")
            .appendContent("=")
            .appendContent(INIT_PREFIX)
            .appendContent(name, true).appendContent(',')
            .appendContent(fContext.getApplicationName(),true).appendContent(',')
            .appendContent(secure ? "true" : "false", false).appendContent(',')
            .appendContent(maskedID == null ? null : maskedID,true).appendContent(',')
            .appendContent(subscribeTo, true).appendContent(',')
            .appendContent(onMessage).appendContent(',')
            .appendContent(onOpen).appendContent(',')
            .appendContent(onClose).appendContent(',')
            .appendContent(onError).appendContent(',')
            .appendContent(Utils.getServletPath(FusionContext.getCurrent().request),true).appendContent(',')
            .appendContent(wsService.isProxyEnabled())
            .appendContent(')')
            .appendContent(';');            
            htmlAssembler.closeFunction();
            htmlAssembler.setEventOnLoad(functionName);
            htmlAssembler.closeScriptTag();
            
        } else {
            // Raised when the service is disabled or no normal, SSL or proxy listener is enabled.
            throw new WebSocketServerIsNotRunning();
        }
        return 6;
	}
    
    public int doEndTag() throws JspException {
        try {
            // The finally block resets the attributes even when writing fails, but onTagEnd runs
            // only after a successful write.
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new JspException(e);
        } finally {
            release();
        }
        onTagEnd();
        // The rest of the page is processed.
        return EVAL_PAGE;
    }
    
	/**
	 * Each comma-separated name must resolve through getChannel(name, true), or
	 * InvalidSubscribeToEntryException names the first bad one. StringTokenizer drops empty
	 * pieces, so "a,,b" checks only a and b; it does not trim, so in "a, b" the second name keeps
	 * its leading space.
	 */
	private void validateAttribute(){
		if(subscribeTo != null){
			ChannelManager channelManager = ChannelManager.getInstance(fContext.getApplicationName());
			StringTokenizer lTokenizer = new StringTokenizer(subscribeTo, ",");
	    	while(lTokenizer.hasMoreTokens()){
	    		String channelName = lTokenizer.nextToken();
	    		Channel channel = channelManager.getChannel(channelName,true);
	    		if(channel == null){
	    			throw new InvalidSubscribeToEntryException(channelName);
	    		}
	    	}
	    }	
	    WebSocketService webSocketService = ServiceFactory.getWebsocketService();
	    // Cases: secure="true" with SSL off fails here. An explicit secure="false" with the normal
	    // port off fails next. An absent attribute with the normal port off and SSL on falls to
	    // the block below, which sets secure to true.
	    if (secure && !webSocketService.isSSLEnabled()) {
	    	throw new WebSocketServerSecurePortIsNotRunning();
		} else if(!webSocketService.isNormalPortListenerEnabled() && (!secure && !secureAttributeNotSet) ){		    
		   	throw new WebSocketNormalPortIsNotRunning();
	    }
	    // Fall back to the secure port when only SSL is available and no preference was given.
	    if (secureAttributeNotSet && !webSocketService.isNormalPortListenerEnabled() && webSocketService.isSSLEnabled()) {
			secure = true;
		}
	}
    
    /**
     * True only when both scopes are the concrete SessionScope and ApplicationScope types and the
     * application is set to store login credentials in the session.
     */
    private boolean storeSecurityKeyInSession() {
        boolean rc = false;
        Scope _sessionScope = (Scope) pageContext.findAttribute("session");
        Scope _applicationScope = (Scope) pageContext.findAttribute("application");
        if (_sessionScope instanceof SessionScope && _applicationScope instanceof ApplicationScope) {
            if (((ApplicationScope) _applicationScope).getStoreloginCredentialInSession()) {
                rc = true;
            }
        }
        return rc;
    }
    
    /**
     * Formats a SecureRandom double as a string and returns its MD5 string digest. An IOException
     * from getDigest is ignored, and getStringDigest is read regardless.
     */
    private static String constructMaskedId() {        
        String urltoken = secureRandom.nextDouble() + "";
        String cid = null;
        if (urltoken != null) {
            MD5 md5 = new MD5(urltoken);
            try {
                md5.getDigest();
            } catch (IOException e) {
            	
            }
            cid = md5.getStringDigest();
        } 
        return cid;
    }

    /**
     * Restores the same defaults as the field initializers, so a reused tag instance starts clean.
     */
    public void release() {
        this.name = null;
        this.onClose = null;
        this.onError = null;
        this.onMessage = null;
        this.onOpen = null;
        this.useCFAuth = true;
        this.subscribeTo = null;
        this.secure = false;
        this.secureAttributeNotSet = true;
    }

    /**
     * Validation exception class for invalid subscribeTo entry.
     *
     */
    public static class InvalidSubscribeToEntryException extends ApplicationException {
        public String channelName;
        public InvalidSubscribeToEntryException(String channelName) {
            this.channelName = channelName;
        }
    }
    
    public static class WebSocketServerIsNotRunning extends ApplicationException{}
    
    public static class WebSocketServerSecurePortIsNotRunning extends ApplicationException{}
    
    public static class WebSocketNormalPortIsNotRunning extends ApplicationException{}
    
}
