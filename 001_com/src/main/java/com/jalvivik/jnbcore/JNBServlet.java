package com.jalvivik.jnbcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class JNBServlet extends HttpServlet implements MessageKeys {

	Thread mainThread;
	JNBMainRunner mainRunner;

	/*
	 * Servlet API methods
	 */

	// servlet initialization
	public void init(ServletConfig config) throws ServletException {
		JavaSideProperties jsprops = null;
		super.init(config);
		VersionReporter.needsEE = true;
		// If the "props" init parameter is set, that file is loaded later on the runner thread
		// through JNBMain.main. Otherwise the properties are read here from
		// /WEB-INF/jnbcore.properties.
		System.out.println(Messages.getString("JNBSERVLET_INIT_1"));

		// read servlet properties
		String propsFileName = getInitParameter("props");
		// if there's a property in web.xml, use it
		if (propsFileName != null) {
			System.out.println(Messages.getString("JNBSERVLET_INIT_2") + " " + propsFileName);
			
		// otherwise, get the standard properties file from resources
		} else {
			System.out.println(Messages.getString("JNBSERVLET_INIT_3"));
			ServletContext servletContext = getServletContext();
			InputStream inStr = servletContext.getResourceAsStream("/WEB-INF/jnbcore.properties");
			// A missing resource ends init normally without starting the runner. The servlet still
			// answers with the status page, and destroy copes because mainRunner stays null.
			if (inStr == null) {
				System.out.println(Messages.getString("JNBSERVLET_INIT_4"));
				return;
			}
			try {
				JavaSideProperties.setResourceStream(inStr);
				jsprops = JavaSideProperties.getInstance();
			} catch (JavaSidePropertiesException ex) {
				// A resource that cannot be read as properties fails servlet initialization.
				throw new ServletException(Messages.getString("JNBSERVLET_INIT_5") + " " + ex.getMessage());
			}
		}

		// create the thread on which the system will run
		if (propsFileName != null) mainRunner = new JNBMainRunner(propsFileName);
		else                       mainRunner = new JNBMainRunner(jsprops);
		// The server runs on its own thread so that init returns without waiting for it.
		mainThread = new Thread(mainRunner, "JNBMain");
		mainThread.start();
	}
	
	// servlet clean-up
	public void destroy() {
		System.out.println(Messages.getString("JNBSERVLET_DESTROY"));
		
		// release the thread wrapper resources
		ThreadTrueWrapper.dispose();
		
		// stop the main application (not started if init returned early)
		if (mainRunner != null)
			mainRunner.stop();
	}

	// handle any GET request
	public void doGet (HttpServletRequest request, HttpServletResponse response)
	throws IOException {
		respond(request, response);
	}
	  
	// handle any POST request
	public void doPost (HttpServletRequest request, HttpServletResponse response)
	throws IOException {
		respond(request, response);
	}

	/*
	 * Non-API methods
	 */
	 
	// just return a simple status message
	private void respond
	(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Both GET and POST get the same fixed status page; the request content is never read.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<HTML>");
		out.println("<HEAD><TITLE>JNBServlet</TITLE></HEAD>");
		out.println("<BODY>");
		out.println("<H1>JNBServlet</H1>");
		out.println("<P>" + Messages.getString("JNBSERVLET_RESPOND") + "</P>");
		out.println("</BODY>");
		out.println("</HTML>");
		out.close();
	}

}
