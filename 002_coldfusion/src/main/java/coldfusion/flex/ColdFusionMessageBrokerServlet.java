/*
 * Servlet that runs the Flex message broker and keeps static handles for other code: the
 * constructor stores the instance, and init stores the servlet context plus a one-time copy of
 * every context attribute. In service, a request whose URI ends with the multi-server monitor
 * access-policy file name is forwarded to a fixed resource under /CFIDE, and every other request
 * goes to the broker.
 */
package coldfusion.flex;

import coldfusion.log.CFLogs;

import flex.messaging.MessageBrokerServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColdFusionMessageBrokerServlet extends MessageBrokerServlet
{
	private static final long serialVersionUID = 1L; 
	
	/**
	 * Set in the constructor, so it holds the most recently constructed servlet and stays null
	 * until one exists.
	 */
	private static ColdFusionMessageBrokerServlet instance = null;
	/**
	 * Filled once during init, so attributes added or changed in the context later are not seen
	 * here; the map is empty before init.
	 */
	private static Map<String, Object> contextAttrs = new HashMap<String, Object>();
	private static ServletContext context;

	public ColdFusionMessageBrokerServlet()
	{
		instance = this;
	}
	
	public static ColdFusionMessageBrokerServlet getInstance() {
		return instance;
	}

	public static Map<String, Object> getContextAttributes()
	{
		return contextAttrs;
	}
	
	public static ServletContext getContext() {
		return context;
	}

	/**
	 * getContext returns null and getContextAttributes returns an empty map until this has run.
	 */
	public void init(ServletConfig config) throws ServletException
    {
		super.init(config);
		
		context = config.getServletContext();
		
		// Collections.list copies the enumeration into a list before the loop reads each attribute
		// value.
		ArrayList<String> attrsNames = Collections.list(context.getAttributeNames());
		
		for(String attrName : attrsNames){
			 Object attrValue = context.getAttribute(attrName);
			 contextAttrs.put(attrName, attrValue);
		}
	}
	
	protected ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}
	
	public void service(HttpServletRequest req, HttpServletResponse resp)
	{
		// Because the test is endsWith, a URI that ends with this name under any path is forwarded
		// to the same fixed resource.
		if (req.getRequestURI().endsWith("multiservermonitor-access-policy.xml")) {
			RequestDispatcher rd = req.getRequestDispatcher("/CFIDE/multiservermonitor-access-policy.xml");
			try {
				rd.forward(req, resp);
			} catch (ServletException e) {
				// Either forward failure is only logged and nothing is rethrown to the container.
				CFLogs.MONITOR_LOG.error("Unable to get multiservermonitor-access-policy.xml. Access will be denied to requesting multi-server monitor console.");
			} catch (IOException e) {
				CFLogs.MONITOR_LOG.error("Unable to get multiservermonitor-access-policy.xml. Access will be denied to requesting multi-server monitor console.");
			}
		} else
			super.service(req, resp);
	}
}
