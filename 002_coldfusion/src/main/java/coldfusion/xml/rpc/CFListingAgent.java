/*
 * Listing agent that answers Axis2 service-listing requests. When the service named in the request
 * URL is deployed, the Axis2 listing is shown. Otherwise the page is an HTTP 500 error that
 * reports the deployment fault recorded for that service in the "cfcFaults" configuration
 * parameter. Every URL and fault text written to the page passes through escapeHtml.
 */
package coldfusion.xml.rpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.transport.http.ListingAgent;

public class CFListingAgent extends ListingAgent {

    public CFListingAgent(ConfigurationContext aConfigContext) {
    	super(aConfigContext);
    }
    

    /**
     * The service name is taken from the URL by WebServiceUtil.getServiceName.
     */
    public String extractServiceName(String urlString) {
    	return WebServiceUtil.getServiceName(urlString);
    }
    
    @Override
    public void processListService(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
   		String url = req.getRequestURL().toString();
		String serviceName = extractServiceName(url);
		HashMap services = configContext.getAxisConfiguration().getServices();
		// With no services deployed at all, the session attribute is left as it is and the error
		// page is rendered directly.
		if(services != null && !services.isEmpty()) {
			Object serviceObj = services.get(serviceName);
			if(serviceObj != null) {
    			super.processListService(req, res);
				return;
			}
	   		// Clears the single-service marker in the session before the error page, creating a
	   		// session if none exists since getSession() is called without arguments.
	   		req.getSession().setAttribute("singleservice", null);
		}
		renderView(null, req, res);
    }
    
    /**
     * The view name is ignored; the page always carries status 500 and shows the recorded reason
     * only when cfcFaults holds a message under the service name taken from the request URL.
     */
    protected void renderView(String jspName, HttpServletRequest httpServletRequest,
                              HttpServletResponse httpServletResponse)
            throws IOException, ServletException {
        httpServletResponse.setContentType("text/html; charset=utf-8");
        httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        PrintWriter writer = httpServletResponse.getWriter();
        writer.println("<h2>AXIS error</h2>");
        //Check whether we have the cfcFaults parameter stored and print the reason for this request
        Parameter cfcFaultParam = configContext.getAxisConfiguration().getParameter("cfcFaults");
        Object value = cfcFaultParam.getValue();
        if(null != value) {
            Map<String,String> cfcFaults = (Map<String,String>)value;
            String serviceName = WebServiceUtil.getServiceName(httpServletRequest.getRequestURL().toString());
            String errorMessage = cfcFaults.get(serviceName);
			if(null != errorMessage) {
				writer.println("<p>The CFC : " + escapeHtml(httpServletRequest.getRequestURL().toString()) + " cannot be deployed.");
            	writer.println("<p>Reason : " + escapeHtml(errorMessage) + "</p>");				
			}
        }
    }

    // Escapes text written into the HTML error page
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
