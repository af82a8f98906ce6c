package coldfusion.xml.rpc;

import coldfusion.runtime.ServletConfigWrapper;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.axis.AxisProperties;
import org.apache.axis.transport.http.AxisServlet;

/**
 * CFAxisServlet subclasses the AxisServlet to use a wrapped ServletConfig.
 * The corresponding init method is invoked with the wrapped ServletConfig
 * so that our ServletConfig.getInitParameter() is used.
 *
 */
public class CFAxisServlet extends AxisServlet {

	/**
	 * Invoked by the servlet container when the axis servlet is initializing.
	 * Initializes the parent with a wrapped ServletConfig and sets the
	 * 'axis.ClientConfigFile' property to the path to our client-config.wsdd
	 * only if it has not already been set.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
                // Axis reads its init parameters through the wrapper. getServletConfig() then
                // returns what super.init stored.
                // Axis keeps the class loaders of its first lookup for the life of the VM: they are
                // its own, not those of this instance of the web application.
                Thread thread = Thread.currentThread();
                ClassLoader loader = thread.getContextClassLoader();
                thread.setContextClassLoader(AxisServlet.class.getClassLoader());
                try {
                        super.init(new ServletConfigWrapper(config));
                } finally {
                        thread.setContextClassLoader(loader);
                }
		ServletContext application = getServletConfig().getServletContext();
		// Use the client-config.wsdd file in the WEB-INF directory, but only
		// if axis.ClientConfigFile has not been set already.
		String client_config = AxisProperties.getProperty("axis.ClientConfigFile");
		// A value set earlier wins. getRealPath can return null when the web application is not
		// unpacked on disk.
		if (client_config == null) {
			String config_path = application.getRealPath("/WEB-INF/client-config.wsdd");
			AxisProperties.setProperty("axis.ClientConfigFile", config_path);
		}
	}
}
