/*
 * Connects the CFService to a servlet container and keeps the constructor's paths and
 * ServletContext for later setup. setupMetrics registers a metrics service with ServiceFactory:
 * one built from neo-metric.xml in standalone mode, otherwise the minimal CFMetricsService.
 * setupRuntime builds a runtime from neo-runtime.xml, chooses its class by the same standalone
 * flag, configures its directories from the context, starts it and then registers it.
 * getBootStrapClassPath joins the context classpath to the compiler's.
 */
package coldfusion.server.j2ee;

import coldfusion.jsp.JavaCompiler;
import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.MetricsService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.tomcat.RuntimeHelper;
import coldfusion.util.RB;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

public class CFServiceImpl extends CFService {

	private String _appServerRoot;
	private String _javaPolicyFileLocation;
	/**
	 * Passed to the runtime as its app server name.
	 */
	private String _appServer;
	private ServletContext _context;

    public CFServiceImpl(String rootPath, String appServerRoot,
						 String javaPolicyFileLocation,
						 String appServer, ServletContext context) {
        super(rootPath, context);
		_appServerRoot = appServerRoot;
		_appServer = appServer;
		_javaPolicyFileLocation = javaPolicyFileLocation;
		_context = context;
    }

	public String getAppServer() {
		return _appServer;
	}

    public void setupMetrics() throws Exception {
    	if(_isStandalone) {
    		try{
    			// Any Throwable is caught here, Errors included, and it is logged only when debug
    			// logging is on.
    			CFMetricServiceHelper.initMetricsService(getFile("neo-metric.xml"));
    		}catch(Throwable t){
    			// failures here must not stop startup
    			if(CFLogs.SERVER_LOG.isDebugEnabled())
    				CFLogs.SERVER_LOG.debug(t);
    		}
    	} else {
    		CFLogs.SERVER_LOG.info(RB.getString( this, "CFServiceImpl.server.metrics", "metrics" ));
    		// Outside standalone mode no metric configuration file is read.
    		setDummyMetricsService();
    	}
    }

    private void setDummyMetricsService() {
        MetricsService metricService = new CFMetricsService();
        ServiceFactory.setMetricsService(metricService);
    }

    /**
     * Looks up a JNDI name, closing the context afterwards.
     */
    public static Object jndiLookup(String name) throws NamingException {
    	// Stays null when InitialContext construction throws, so the finally block closes only a
    	// context that exists.
    	Context ctx = null;
    	try{
    		ctx = new InitialContext();
    		return ctx.lookup(name);
    	} finally {
    		// The looked-up object is already obtained when this runs, so closing does not affect
    		// the value returned.
    		if (ctx!=null)ctx.close();
    	}
    }

    public void setupRuntime() throws Exception {
    	CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "runtime"));

        File comConfig = getFile("neo-comobjmap.xml");
        String comMapperDir = comConfig.getAbsolutePath();

        String rootdir = getRoot();
        File rconfig = getFile("neo-runtime.xml");
        RuntimeServiceImpl rt = null;

        if (_isStandalone) {
            // Standalone mode gets the RuntimeHelper subclass, and both kinds receive the same
            // configuration below.
            rt = new RuntimeHelper(rconfig, rootdir, getAppServer(), _context.getContextPath());
       } else {
            rt = new RuntimeServiceImpl(rconfig, rootdir, getAppServer(), _context.getContextPath());
        }

        rt.setComMapperDir(comMapperDir);
        rt.setRegistryDir(getRegistryDir());
        // getRealPath returns null when the container cannot map the path to a disk location, such
        // as an unexpanded archive, and that null is passed on.
        rt.setWebRoot(_context.getRealPath("/"));
		rt.setupServiceTagAttributesSubScope(_context.getRealPath("/WEB-INF"));

        rt.start();

        // Registered only after start returns, so a start failure leaves the runtime unregistered.
        ServiceFactory.setRuntimeService(rt);
    }

    public String getBootStrapClassPath(){
		JavaCompiler compiler = new JavaCompiler();
		// For example, a context classpath "a.jar" and a compiler classpath "b.jar" give
		// "a.jar:b.jar" where the path separator is ':'.
		StringBuffer buf = new StringBuffer(JavaCompiler.createClasspath(_context));
		buf.append(File.pathSeparatorChar);
		buf.append(compiler.getClasspath());
		return buf.toString();
	}

}
