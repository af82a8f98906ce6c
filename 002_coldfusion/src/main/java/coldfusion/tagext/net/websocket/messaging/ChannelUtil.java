package coldfusion.tagext.net.websocket.messaging;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.compiler.EvaluateFunction;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.servlet.ServletContext;

/**
 * Runs the CFML side of the WebSocket channels outside a page request: builds a request context
 * for the application of a message, calls the listener CFC, an invoked CFC or the application's
 * onWSAuthenticate, and parses the per-request options of subscribe and publish messages.
 */
public class ChannelUtil {

	private static final String ON_WS_AUTHENTICATE = "onWSAuthenticate";

	/** The request header of a subscribe or publish token: its channel and customOptions. */
	public static ChannelRequestHeader parseRequestHeader(TokenMap aToken) {
		Object options = aToken.get(ChannelConstants.CUSTOM_OPTIONS);
		return parseRequestHeader(aToken.getString(ChannelConstants.CHANNEL), options instanceof Map ? (Map) options : null);
	}

	/**
	 * Copies the options into the header's struct, records the channel name under "channelname"
	 * and compiles a "selector" option into the expression that canSendMessage evaluates.
	 */
	public static ChannelRequestHeader parseRequestHeader(String channel, Map options) {
		ChannelRequestHeader header = new ChannelRequestHeader();
		Struct optionMap = header.getCustomOptionMap();
		if (options != null)
			optionMap.putAll(options);
		if (channel != null)
			optionMap.put(ChannelConstants.CHANNEL_NAME, channel);
		Object selector = optionMap.get(ChannelConstants.SELECTOR);
		if (selector instanceof String && ((String) selector).trim().length() > 0) {
			header.setSelectorExpression((EvaluateFunction) CFPage.prepareCondition((String) selector));
			header.setPropertyResolver(new ChannelscopePropertyResolver());
		}
		return header;
	}

	/**
	 * Makes a request context for the application current on this thread and returns it. The
	 * caller restores the previous one. The web root path of the connection, if known, is used
	 * as the page path so that CFC names resolve as on the page that opened the connection.
	 */
	public static FusionContext getFusionContext(String appName, AbstractClientConnection aConnector) {
		FusionContext context = new FusionContext();
		context.setUseMappings(true);
		String pagePath = aConnector == null ? null : aConnector.getWebRootPath();
		ApplicationScope appScope = appName == null ? null : ApplicationScopeTracker.getApplicationScope(appName);
		if (pagePath == null && appScope != null)
			pagePath = appScope.getApplicationPath();
		if (pagePath == null)
			pagePath = "";
		context.setServletObjects(null, new DummyHttpServletRequest(pagePath), new DummyHttpServletResponse(new ByteArrayOutputStream()));
		context.setPagePath(pagePath);
		context.setApplicationName(appName);
		FusionContext.setCurrent(context);
		try {
			context.SymTab_initForRequest(false);
		} catch (Throwable e) {
			throw new ChannelException(e.getMessage(), e);
		}
		if (appScope != null)
			FusionContext.SymTab_setApplicationScope(appScope);
		return context;
	}

	/**
	 * Calls a method of a channel listener under the given (read) lock; a listener that has no
	 * such method answers null.
	 */
	public static Object callCFCFunction(String appName, TemplateProxy proxy, String method, String cfcPath, Object[] args, Lock lock) {
		lock.lock();
		FusionContext old = FusionContext.getCurrent();
		try {
			FusionContext context = getFusionContext(appName, null);
			if (!(proxy.get(method) instanceof UDFMethod))
				return null;
			// the listener writes into this call's context, not into the request that made it
			proxy.setupScopesForInvoke(null, context);
			return proxy.invoke(method, args, context.pageContext);
		} catch (ChannelException e) {
			throw e;
		} catch (Throwable e) {
			throw new ChannelException(e.getMessage(), e);
		} finally {
			FusionContext.setCurrent(old);
			lock.unlock();
		}
	}

	/**
	 * The "invoke" message of a client: calls a method of a CFC named relative to the page the
	 * client came from (its referrer under the web root of the connection).
	 */
	public static Object callCFCFunction(ServletContext servletContext, String appName, AbstractClientConnection aConnector,
			String cfcName, String cfcMethod, Object[] args, String referrer) {
		FusionContext old = FusionContext.getCurrent();
		WebSocketUtil.WebSocketContext wsContext = WebSocketUtil.createWSThreadContext();
		try {
			FusionContext context = getFusionContext(appName, aConnector);
			// a call that names no channel finds components in the WebSocket server's web application
			context.application = servletContext != null ? servletContext : ((WebSocketServiceImpl) ServiceFactory.getWebsocketService()).getServletContext();
			String webRoot = aConnector.getWebRootPath();
			wsContext.setWebRootPath(webRoot);
			if (webRoot != null && referrer != null) {
				File pageFile = new File(webRoot, new URL(referrer).getPath()).getCanonicalFile();
				if (!pageFile.toPath().startsWith(new File(webRoot).getCanonicalFile().toPath()))
					throw channelError("Invalid referrer.");
				String page = pageFile.getPath();
				wsContext.setBaseTemplatePath(page);
				context.setPagePath(page);
			}
			File cfcFile = TemplateProxyFactory.getResolvedFile(cfcName, context.pageContext);
			TemplateProxy proxy = TemplateProxyFactory.resolveFile(context.pageContext, cfcFile.getAbsoluteFile());
			return proxy.invoke(cfcMethod, args, context.pageContext);
		} catch (ChannelException e) {
			throw e;
		} catch (Throwable e) {
			throw new ChannelException(e.getMessage(), e);
		} finally {
			WebSocketUtil.clearWSThreadContext();
			FusionContext.setCurrent(old);
		}
	}

	/**
	 * Calls onWSAuthenticate(username, password, connectionInfo) of the application's
	 * Application.cfc; true marks the connection authenticated.
	 */
	public static boolean callWSAuthenticateOnAppCFC(AbstractClientConnection aConnector, String appName, String username, String password) {
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
		if (appScope == null || appScope.getApplicationPath() == null)
			throw channelError("Application '" + appName + "' is not running.");
		FusionContext old = FusionContext.getCurrent();
		try {
			FusionContext context = getFusionContext(appName, aConnector);
			TemplateProxy appCfc = TemplateProxyFactory.resolveFile(context.pageContext, new File(appScope.getApplicationPath()).getAbsoluteFile());
			if (!(appCfc.get(ON_WS_AUTHENTICATE) instanceof UDFMethod))
				return false;
			Struct connectionInfo = aConnector.getConnectionInfo();
			Object[] args = { username, password, connectionInfo };
			boolean ok = Cast._boolean(appCfc.invoke(ON_WS_AUTHENTICATE, args, context.pageContext));
			if (ok) {
				connectionInfo.put(ChannelConstants.AUTHENTICATED, Boolean.TRUE);
				connectionInfo.put(ChannelConstants.USERNAME, username);
			}
			return ok;
		} catch (ChannelException e) {
			throw e;
		} catch (Throwable e) {
			throw new ChannelException(e.getMessage(), e);
		} finally {
			FusionContext.setCurrent(old);
		}
	}

	/**
	 * Authenticates a connection with the login of the page that rendered cfwebsocket: the
	 * login key is the base64 of "user:password:application"; a key of this application whose
	 * user and password its onWSAuthenticate accepts marks the connection authenticated.
	 */
	public static void resolveAndSetCFAuthToWSClient(AbstractClientConnection aConnector, String appName, String cfAuthKey) {
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(cfAuthKey.trim()), "UTF-8");
		} catch (Exception e) {
			throw new ChannelException(e.getMessage(), e);
		}
		int colon = decoded.indexOf(':');
		int app = decoded.lastIndexOf(':');
		if (colon <= 0)
			throw channelError("Invalid authentication key.");
		if (app > colon && decoded.substring(app + 1).equalsIgnoreCase(appName))
			callWSAuthenticateOnAppCFC(aConnector, appName, decoded.substring(0, colon), decoded.substring(colon + 1, app));
	}

	private static ChannelException channelError(String message) {
		return new ChannelException(message, new IllegalStateException(message));
	}
}
