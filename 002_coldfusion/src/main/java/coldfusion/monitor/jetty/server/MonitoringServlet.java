package coldfusion.monitor.jetty.server;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.flex.ColdFusionMessageBrokerServlet;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import coldfusion.util.RB;

/**
 * The <code>MonitoringServlet</code> is an implementation to service requests
 * from/to the server monitor in ColdFusion.
 * It services specific Flash Remoting requests and specific html requests.
 * <p>
 * Following types of requests are serviced:
 * <ul>
 * <li>Flash Remoting Requests
 * <li>/CFIDE/administrator/monitor Requests 
 * <li>/CFIDE/administrator/help (documentation)
 * <li>/crossdomain.xml (needed by Flash when doing the Flash Remoting)
 * </ul>
 * 
 * This servlet will not service any other types of requests and this to limit the 
 * level of exposure to outside world   
 */
public class MonitoringServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	/** Flag for keeping track of ColdFusionMessageBrokerServlet instance*/
	private static ColdFusionMessageBrokerServlet brokerServletInstance = null;

	/**
	 * Default Constructor
	 */
	public MonitoringServlet() {
	}

	/**
	 * The service method used by all requests.
	 * This method pragmatically does all the actions needed for servicing the request.
	 * 
	 * @param request			HttpServletRequest as the request
	 * @param response			HttpServletResponse as the response
	 */
	protected void service(final HttpServletRequest request, 
			final HttpServletResponse response)  {
		// The edition check runs before the enabled check, so an edition without this feature gets
		// an HTML message, not an empty response.
		if(!FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.server_monitoring_and_api)) {
			String errorMsg = RB.getString(this, "editionErrorMsg");
			CFLogs.MONITOR_LOG.error(errorMsg);
			handleHtmlResp(response, errorMsg);
			return;
		}
		// When the monitoring server is disabled the request is only logged, and the response gets
		// no body and keeps its default status.
		if (!ServiceFactory.getMonitoringService().isMonitoringServerEnabled()) {
			CFLogs.MONITOR_LOG.info(RB.getString(this, "notallowed"));
			return;
		}
		//Call only once
		//singleton instance of the servlet. It is instantiated so that the
		//one-time initialization of broker servlet happens
		if (brokerServletInstance == null) {
			// On the first request the port is logged and the broker servlet is obtained. Later
			// requests reuse this static field, which every instance of this servlet shares.
			CFLogs.MONITOR_LOG.info(RB.getString(this, "firstReqMsg")
					+ " " + MonitoringServer.getInstance().getPort());
			brokerServletInstance = ColdFusionMessageBrokerServlet.getInstance();
		}

		//accessing the context using request object to avoid synchronization problems 
		ServletContext context = request.getSession().getServletContext();
		// The context counts as uninitialised only when it has no attributes at all. If any
		// attribute is present, the copy from the broker is skipped.
		boolean attrPresent = context.getAttributeNames().hasMoreElements();
		if (!attrPresent) {
			setupContext(context);
		}
		// Routing is by URI prefix. Monitor, help and crossdomain paths go to the file handler,
		// and flex2gateway goes to the broker. A null URI or any other path gets 400.
		String requestURI = request.getRequestURI();
		if(requestURI != null && 
				(requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR) || 
					requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP) || 
					requestURI.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML)))	{
			String servername 	= request.getServerName();
			handleCFIDERequests(response, requestURI, request.getQueryString(), servername);
		}	else if(requestURI != null && requestURI.startsWith(MonitoringServerSettings.
				FLEX2GATEWAY))	{
			handleFlashRemotingReq(request, response);
		}	else {
			 response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Handles all the CFIDE requests
	 * 
	 * @param response		HttpServletResponse as the response
	 * @param requestURI 	String as the request uri
	 * @param query			String as the query
	 * @param servername	String as the servername
	 */
	private void handleCFIDERequests(final HttpServletResponse response, 
			final String requestURI, final String query, final String servername) {	
		
		String fileName = requestURI;
		if(fileName == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// The localisation names are matched against the lowercased URI, and they are checked
		// before crossdomain. Any path ending in localisedvariables.cfm is answered with an XML
		// resource file.
		String fileLowerName = fileName.toLowerCase();
		if (fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_CFM)) {
			fileName = setLocalizationFileName(false, response);
		} else if (fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_MULTISERVER_CFM)) {
			fileName = setLocalizationFileName(true, response);
		} else	if (fileName.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML)) {
			handleCrossDomainReq(response);
			return;
		} else {
			// Any URI starting with the launch prefix is mapped to one fixed file. For example
			// ".../monitor/launch-monitor.cfm" is served as ".../monitor/launch-monitor.html".
			if (fileName.startsWith(MonitoringServerSettings.LAUNCH_MONITOR_FILENAME)) {
				fileName = MonitoringServerSettings.LAUNCH_MONITOR_FILENAME + MonitoringServerSettings.HTML;
			} else if (fileName.startsWith(MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME)) {
				fileName = MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME + MonitoringServerSettings.HTML;
			} else if (fileName.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP) || fileName.equalsIgnoreCase(MonitoringServerSettings.DISPLAYSNAPSHOT_REQ)) {
				handleRedirectReq(response, requestURI, query, servername);
				return;
			} else if(!fileLowerName.endsWith("js")
					&& !fileLowerName.endsWith("htm")
					&& !fileLowerName.endsWith("html")
					&& !fileLowerName.endsWith(MonitoringServerSettings.
							JETTYCROSSDOMAIN_XML)
					&& !fileLowerName.endsWith("swf"))	{
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}
		//get temp context to be able to get the filepath
		ServletContext tempcontext = ColdFusionMessageBrokerServlet.getContext();
		// The requested file and the monitor folder are resolved through the same context, so the
		// folder comparison below compares paths of the same form.
		String filePath = ServiceFactory.getRuntimeService().getRealPath(tempcontext, fileName);
		String monitorPath = ServiceFactory.getRuntimeService().getRealPath(tempcontext, 
				MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR);
		// Every file served by this method must resolve inside the monitor folder. A mapped or
		// requested path outside it gets 400.
		if (!isWithinFolder(filePath, monitorPath)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// The second suffix check runs on the resolved path. It also allows "xml", so the
		// localisation resource files mapped above pass.
		if(!filePath.endsWith("js")	&& !filePath.endsWith("htm") && !filePath.endsWith(
				"html") && !filePath.endsWith(MonitoringServerSettings.JETTYCROSSDOMAIN_XML) 
				&& !filePath.endsWith("swf") && !filePath.endsWith("xml"))	{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String mimeType = tempcontext.getMimeType(filePath);
		// For an unknown mime type the content type is left as it is; localisation requests
		// already set text/xml.
		if(mimeType != null)  {
			response.setContentType(mimeType);
		}
		sendResponse(response, filePath);
	}

	/**
	 * Checks whether the given file path lies inside the given folder
	 * 
	 * @param filePath		String as the file path
	 * @param folderPath	String as the folder path
	 * @return true if the file is inside the folder
	 */
	private boolean isWithinFolder(final String filePath, final String folderPath) {
		if (filePath == null || folderPath == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".", ".." and symbolic links before the prefix test.
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The trailing separator stops a sibling folder such as ".../monitorX" from matching
			// ".../monitor". The folder path itself is not counted as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Handles the requests that need to be redirected
	 * 
	 * @param response		HttpServletResponse as the response
	 * @param requestURI 	String as the request uri
	 * @param query			String as the query 
	 * @param servername	String as the servername 
	 */
	private void handleRedirectReq(final HttpServletResponse response, final String requestURI, 
			final String query, final String servername) {
		String serverurl = MonitoringServiceImpl.getBaseWebServerURL();
        // An empty base URL means there is no web server to redirect to, so a message page is sent
        // instead.
        if (serverurl.length() > 0) {
        	serverurl = checkServerName(servername, serverurl);
        	String reqURL;
        	String query1;
        	if(query == null)
        		query1 = "";
        	else
        		query1 = "?" + query;
        	reqURL = serverurl + requestURI + query1;
        	try {
				response.sendRedirect(reqURL);
			} catch (IOException e) {
				handleError(response, e);
			}
        } else {
	        handleHtmlResp(response, RB.getString(this, "cannotserveMsg"));
        }
	}

	/**
	 * Updates the server name with the user given
	 * @param servername
	 * @param serverurl
	 */
	private String checkServerName(String servername, String serverurl) {
		int beginIndex = serverurl.indexOf("//");
		int endIndex = serverurl.lastIndexOf(":");
		if(endIndex < beginIndex) {
			endIndex = serverurl.length();
		}
		if(beginIndex != -1 && endIndex != -1) {
			String host = serverurl.substring(beginIndex+2, endIndex);
			if(servername != null && host != null && !(host.equalsIgnoreCase(servername))) {
				// replace swaps every occurrence of the host text in the URL.
				serverurl = serverurl.replace(host, servername);
			}
		}
		return serverurl;
	}

	/**
	 * Handles the flash remoting requests coming from the client.
	 * This method will call to flash when there is a service available to
	 * service the request else displays error msg in html
	 * 
	 * @param request	HttpServletRequest as the request
	 * @param response	HttpServletResponse as the response
	 */
	private void handleFlashRemotingReq(final HttpServletRequest request, final HttpServletResponse response) {
		request.setAttribute("callfromjetty", "true");
		// The broker is null here only if ColdFusionMessageBrokerServlet.getInstance() returned
		// null, because service sets it before routing.
		if (brokerServletInstance != null)	{
				brokerServletInstance.service(request, response);
		}	else {
			handleHtmlResp(response,RB.getString(this, "relaunchMsg"));
		}
	}

	/**
	 * Handles the HTML response for jetty
	 * 
	 * @param response	HtttpServletResponse as the response
	 * @param msg		String as the message
	 */
	private void handleHtmlResp(final HttpServletResponse response, final String msg) {
		String resp =MonitoringServerSettings.HTML_RESP_STARTSTR + msg + 
			RB.getString(this, "copyrightMsg") + MonitoringServerSettings.HTML_RESP_ENDSTR;
		response.setContentType("text/html");
		response.setContentLength(resp.length());
		try {
			response.getWriter().print(resp);
		} catch (IOException e) {
			CFLogs.MONITOR_LOG.error(e);			
		}
	}

	/**
	 * Handles cross domain requests
	 * 
	 * @param response	HttpServletResponse as the reponse
	 */
	private void handleCrossDomainReq(final HttpServletResponse response) {
		// crossdomain.xml is read from the web root, not the monitor folder, and does not go
		// through the folder check. A separator is appended only when missing.
		String webroot = ServiceFactory.getRuntimeService().getWebRoot();
		if (!webroot.endsWith(File.separator))
			webroot += File.separator;
		String fileName = webroot + MonitoringServerSettings.JETTYCROSSDOMAIN_XML;
		response.setContentType("text/xml");
		sendResponse(response, fileName);
	}

	/**
	 * Handles the sending of a response to the client
	 * 
	 * @param response			HttpServletResponse as the response object
	 * @param filePath			String as the file to be used
	 */
	private void sendResponse(final HttpServletResponse response, final String filePath) {
		FileInputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(filePath);
			// A missing file has length 0, so Content-Length 0 is already set when FileInputStream
			// throws.
			response.setContentLength((int) file.length());
			
			in = new FileInputStream(file);
			out = response.getOutputStream();

			int count = 0;
			final byte buf[] = new byte[1024];
			count = 0;
			// read returns -1 only at end of file. A 0-byte read just loops again.
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}
		} catch (FileNotFoundException e) {
			handleError(response, e);
		} catch (IOException e) {
			handleError(response, e);
		} finally {
			try	{
				if (in != null) {
					in.close();
				}
				if (out != null) {
					// Closing the output stream ends the response body, so nothing can be written
					// to the response after sendResponse returns.
					out.close();
				}
			} catch (IOException e) {}
		}
	}

	/**
	 * Handles the exception from the server	
	 * 
	 * @param response		HttpServletResponse as the response
	 * @param e				Exception as the exception
	 */
	private void handleError(final HttpServletResponse response, final Exception e) {
		try {
			CFLogs.MONITOR_LOG.error(e);				
			// The exception message becomes the response body text.
			response.getWriter().println(e.getMessage());
		} catch (IOException e1) {}

	}

	/** 
	 * @param multiserver	if it is multiserver 
	 * @param response		HttpServelrResponse as the response
	 * @return String as the file name
	 */
	private String setLocalizationFileName(final boolean multiserver, final HttpServletResponse response) {
		String locale = response.getLocale().getDisplayLanguage();
		String fileName;
		// Every locale whose display language is not English gets the Japanese files; there is no
		// other fallback.
		if (locale.equalsIgnoreCase("english")) {
			if (multiserver) {
				fileName = MonitoringServerSettings.EN_MULTISERVER_RESOURCE_FILE;
			} else {
				fileName = MonitoringServerSettings.EN_RESOURCE_FILE;
			}
		} else {
			if (multiserver) {
				fileName = MonitoringServerSettings.JA_MULTISERVER_RESOURCE_FILE;
			} else {
				fileName = MonitoringServerSettings.JA_RESOURCE_FILE;
			}
		}
		response.setContentType("text/xml");
		return fileName;
	}
	
	/**
	 * Sets the ServletContext for this service
	 */
	private void setupContext(final ServletContext context) {
		// Every broker context attribute is copied into this context. This runs only when the
		// context had no attributes.
		Map<String, Object> contextAttrs = ColdFusionMessageBrokerServlet.getContextAttributes();
		Set<String> attrNames = contextAttrs.keySet();
		for (String attrName : attrNames) {
			context.setAttribute(attrName, contextAttrs.get(attrName)); 
		}
	}
}
