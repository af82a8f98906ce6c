/*
 * Runs one .cfm template from the command line without a servlet container. main finds the install
 * root from this class's code-source location and sorts the arguments into a template path,
 * -outputdir/-logdir options and template arguments. It then picks a web root, fills in default
 * log and output directories and calls compileAndRun. compileAndRun uses a CompilerContext as the
 * servlet context and registers services with the static ServiceFactory. It wraps the given
 * streams as a request and response, optionally connects an application through
 * setupApplicationScope, and then includes the template. The path fields must be set before
 * compileAndRun reads them.
 */
package coldfusion.tools;

import coldfusion.debug.DummyDebuggingServiceImpl;
import coldfusion.filter.FusionContext;
import coldfusion.jsp.JavaCompiler;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.log.CLILoggingServiceImpl;
import coldfusion.mail.CLIMailSpooler;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.AppClassLoaderHelper;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CLIBridge;
import coldfusion.runtime.CLIRequest;
import coldfusion.runtime.CLIResponse;
import coldfusion.runtime.CLIRuntimeServiceImpl;
import coldfusion.runtime.DummyClientScopeServiceImpl;
import coldfusion.runtime.Scope;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.dotnet.DummyDotNetServiceImpl;
import coldfusion.scheduling.Scheduler;
import coldfusion.security.DummySecurityService;
import coldfusion.server.DataSourceService;
import coldfusion.server.LicenseService;
import coldfusion.server.LoggingService;
import coldfusion.server.MailSpoolService;
import coldfusion.server.RuntimeService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.sql.CLIDataSourceServiceImpl;
import coldfusion.tagext.lang.InternalIncludeTag;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.spi.IIORegistry;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * usage: *
 * 
 * cfcli.bat cf-file-location [cf args] [options]
 * 
 * Examples: 1. cfcli.bat C:\Project\hello.cfm (no arguments passed to cfm) 2.
 * cfcli.bat C:\Project\hello.cfm foo (pass a positional arguments to cf) 3.
 * cfcli.bat C:\Project\hello.cfm name=bar (pass a named arguments to cf) 4.
 * cfcli.bat C:\Project\hello.cfm foo name=bar (pass positional and named
 * arguments to cf)
 */
public class CLI {
	/**
	 * Canonical form of the code-source path with "../../../" appended; base for the lib
	 * configuration files, the stubs directory and the WEB-INF fallback.
	 */
	private String cfRoot;
	/**
	 * Directory that relative page paths are appended to and that the application-file search
	 * starts from; set by main from the template path.
	 */
	private String webRootPath;
	private String webInfPath;
	/**
	 * Null until -logdir is given or setupLogDir fills in a default under the temp directory.
	 */
	private String logDirPath;
	/**
	 * Null until -outputdir is given or setupOutputDir fills in a default; passed to the compiler
	 * as the class output directory.
	 */
	private String outputDir;
	/**
	 * Empty argument array passed to onApplicationStart.
	 */
	private static final Object[] noArgs = new Object[0];
	/**
	 * Servlet context captured by setupApplicationScope and read by getBootStrapClassPath; null
	 * before that runs.
	 */
	private ServletContext _context;

	public static void main(String[] args) {
		CLI cli = new CLI();
		URL cfJarPath = CLI.class.getProtectionDomain().getCodeSource().getLocation();
		String cf_Root = "";
		try {
			cf_Root = new File(cfJarPath.getPath() + "../../../").getCanonicalPath();
		} catch (IOException e) {

		}
		// The absolute form of an empty path is the process working directory, which relative
		// template paths are resolved against.
		Path currentRelativePath = Paths.get("");
		String workingDir = currentRelativePath.toAbsolutePath().toString();
		String templatePath = null;
		cli.setCfRoot(cf_Root);
		String webInfPath = cf_Root + File.separatorChar + "wwwroot" + File.separatorChar + "WEB-INF";
		// Prefers wwwroot/WEB-INF under the root and otherwise falls back to the root's parent
		// directory.
		if (new File(webInfPath).exists()) {
			cli.setWebInfPath(webInfPath);
		} else {
			webInfPath = cf_Root + "/..";
			cli.setWebInfPath(webInfPath);
		}
		List<String> cfmArgs = new ArrayList<String>();
		boolean cfmPathGiven = false;
		String usage = "Usage:\r\n"
				+ "cfcli.bat <absolute or relative path of cfm> <positional arguments and/or named arguments, if any> -outputdir=<output directory> -logdir=<log directory>\r\n"
				+ "\r\n" + 
				"Example1: cfcli.bat C:\\Project\\hello.cfm\r\n"
				+ "Example2: cfcli.bat C:\\Project\\hello.cfm foo\r\n"
				+ "Example3: cfcli.bat C:\\Project\\hello.cfm name=bar\r\n"
				+ "Example4: cfcli.bat C:\\Project\\hello.cfm foo name=bar\r\n"
				+ "Example5: cfcli.bat C:\\Project\\hello.cfm -outputdir=C:\\Project\\classes\r\n"
				+ "Example6: cfcli.bat C:\\Project\\hello.cfm -logdir=C:\\Project\\logs\r\n"
				+ "Example7: cfcli.bat C:\\Project\\hello.cfm -outputdir=C:\\Project\\classes -logdir=C:\\Project\\logs\r\n"
				+ "Example8: cfcli.bat C:\\Project\\hello.cfm foo name=bar -outputdir=C:\\Project\\classes -logdir=C:\\Project\\logs\r\n";
		// No arguments prints usage and exits with status 1, while an explicit help request exits
		// with 0; only the first argument is checked for help.
		if (args.length == 0) {
			System.out.println(usage);
			System.exit(1);
		}

		if (args[0].equals("help") || args[0].equals("-help")) {
			System.out.println(usage);
			System.exit(0);
		}

		// Arguments are classified in order. Any argument ending in .cfm becomes the template, and
		// the last one wins if several are given. Option prefixes set directories, and everything
		// else goes to the template in its original order, so "foo name=bar" yields two template
		// arguments.
		for (String arg : args) {
			if (arg.endsWith(".cfm")) {
				templatePath = arg;
				cfmPathGiven = true;
			} else if (arg.startsWith("-outputdir=")) {
				cli.setOutputDir(arg.replace("-outputdir=", ""));
			} else if (arg.startsWith("-logdir=")) {
				cli.setLogDirPath(arg.replace("-logdir=", ""));
			} else {
				cfmArgs.add(arg);
			}
		}

		if (!cfmPathGiven) {
			System.out.println(usage);
			System.exit(1);
		}

		File templateFile = null;
		File relativeTemplateFile = null;
		try {
			templateFile = new File(templatePath);
			// An absolute path uses its parent as web root. A relative path that canonically stays
			// under the working directory (case-insensitive prefix check) uses the working
			// directory plus a separator. For example, "sub/a.cfm" run from /proj gives web root
			// "/proj/". A path that leaves it via ".." uses the resolved file's parent.
			if (templateFile.isAbsolute()) {
				cli.setWebRootPath(templateFile.getParent());
			} else {
				relativeTemplateFile = new File(workingDir + File.separatorChar + templatePath);
				if (relativeTemplateFile.getCanonicalPath().toLowerCase().startsWith(workingDir.toLowerCase())) {
					cli.setWebRootPath(workingDir + File.separatorChar);
				} else {
					cli.setWebRootPath(relativeTemplateFile.getParent());
				}
			}
		} catch (IOException e) {
			// The failure is only printed, so the web root may stay unset.
			e.printStackTrace();
		}
		// Both run before compileAndRun because the logging service and compiler read these paths.
		cli.setupLogDir();
		cli.setupOutputDir();

		// Any throwable, including template errors rethrown by compileAndRun, prints a stack trace
		// and exits with 1.
		try {
			cli.compileAndRun(templatePath, cfmArgs, System.in, System.out);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Returns the classpath value to be used when compiling template classes
	 */
	public String getBootStrapClassPath() {
		JavaCompiler compiler = new JavaCompiler();
		// Joins the servlet context's classpath and the compiler's own classpath with the platform
		// path separator; depends on _context being set first.
		StringBuffer buf = new StringBuffer(JavaCompiler.createClasspath(_context));
		buf.append(File.pathSeparatorChar);
		buf.append(compiler.getClasspath());
		return buf.toString();
	}

	/*
	 * Compiles the given template and runs it
	 */
	private void compileAndRun(String pagePath, List<String> cfmArgs, InputStream in, OutputStream out) throws Throwable {
		CompilerContext application = new CompilerContext();
		// The thread's context class loader becomes the loader of CompilerContext for the rest of
		// the run.
		Thread.currentThread().setContextClassLoader(application.getClass().getClassLoader());
		application.setWebRoot(getWebRootPath());
		application.setWebInf(getWebInfPath());
		application.setAttribute("coldfusion.compiler.outputDir", getOutputDir());
		application.setInitParameter("cftags", "/WEB-INF/cftags");
		// Each real service is started before being registered in ServiceFactory. Client scope,
		// debugging, .NET and security get dummy implementations instead.
		LoggingService logService = new CLILoggingServiceImpl(getLogDirPath());
		logService.start();
		ServiceFactory.setLoggingService(logService);
		LicenseService licenseService = new LicenseServiceImpl(
				new File(getCfRoot() + File.separatorChar + "lib" + File.separatorChar + "license.properties"));
		licenseService.runAsCommandLineCompile(true);
		licenseService.start();
		ServiceFactory.setLicenseService(licenseService);
		RuntimeService runtimeService = new CLIRuntimeServiceImpl(getCfRoot(), true);
		runtimeService.start();
		runtimeService.setApplicationCFCSearchCondition(2);
		ServiceFactory.setRuntimeService(runtimeService);
		DataSourceService dataSourceService = new CLIDataSourceServiceImpl(
				new File(getCfRoot() + File.separatorChar + "lib" + File.separatorChar + "neo-drivers.xml"), getCfRoot());
		dataSourceService.start();
		ServiceFactory.setDataSourceService(dataSourceService);
		SchedulerService scheduler = new Scheduler();
		scheduler.start();
		ServiceFactory.setSchedulerService(scheduler);
		String stubDir = getCfRoot() + File.separatorChar + "stubs";
		XmlRpcService xmls = new XmlRpcServiceImpl(
				new File(getCfRoot() + File.separatorChar + "lib" + File.separatorChar + "neo-xmlrpc.xml"), stubDir, false);
		xmls.start();
		ServiceFactory.setXmlRpcService(xmls);
		// Registers ImageIO service providers found on the application classpath.
		IIORegistry.getDefaultInstance().registerApplicationClasspathSpis();
		ServiceFactory.setClientScopeService(new DummyClientScopeServiceImpl());
		ServiceFactory.setDebuggingService(new DummyDebuggingServiceImpl());
		ServiceFactory.setDotNetService(new DummyDotNetServiceImpl());
		ServiceFactory.setSecurityService(new DummySecurityService());
		// The request reads from the given input stream and the response writes to the given
		// output stream, standing in for HTTP.
		HttpServletRequest consoleRequest = new CLIRequest(in);
		HttpServletResponse consoleResponse = new CLIResponse(out);
		FusionContext fusionContext = new FusionContext();
		File fpagePath;
		String canonPath;
		// An existing file or an absolute path gives its absolute path; otherwise the path is
		// appended directly to the web root, which ends in a separator only in the relative case.
		fpagePath = new File(pagePath);
		if (fpagePath.exists() || fpagePath.isAbsolute()) {
			canonPath = fpagePath.getAbsolutePath();
		} else {
			canonPath = getWebRootPath() + pagePath;
		}
		fusionContext.setPagePath(canonPath);
		// The include servlet path attribute carries the same resolved page path as the context.
		consoleRequest.setAttribute("javax.servlet.include.servlet_path", canonPath);
		fusionContext.setServletObjects(application, consoleRequest, consoleResponse);
		FusionContext.setCurrent(fusionContext);
		fusionContext.SymTab_initForRequest(false);
		// Turns on cfoutput-only mode for the page after the symbol table has been initialised for
		// the request.
		fusionContext.pageContext.getCFOutput().enablecfoutputonly(true);
		// The CLI scope is created only when arguments exist; each raw string is added in
		// command-line order.
		if (cfmArgs.size() > 0) {
			CLIBridge cliScope = new CLIBridge();
			for (String cfmArg : cfmArgs) {
				cliScope.addArg(cfmArg);
			}
			fusionContext.SymTab_setCLIScope(cliScope);
		}
		AppEventInvoker appProxy = null;
		ApplicationScope appScope = null;
		// Mappings are enabled for the run, and the previous setting is restored in finally.
		boolean oldUseMappings = fusionContext.setUseMappings(true);
		try {
			// onApplicationStart fires only when an Application CFC connected and has an event
			// invoker.
			appScope = setupApplicationScope(fusionContext);
			if (appScope != null) {
				appProxy = appScope.getEventInvoker();
				if (appProxy != null) {
					appProxy.onApplicationStart(noArgs, fusionContext);
				}
			}
			MailSpoolService mailService = new CLIMailSpooler(
					new File(getCfRoot() + File.separatorChar + "lib" + File.separatorChar + "neo-mail.xml"), getCfRoot());
			mailService.start();
			ServiceFactory.setMailSpoolService(mailService);
			// The template itself runs as an internal include of the resolved page path.
			InternalIncludeTag cfinclude = new InternalIncludeTag();
			cfinclude.setPageContext(fusionContext.pageContext);
			cfinclude.setParent(fusionContext.parentTag);
			cfinclude.setTemplatePath(fusionContext.getPagePath());
			cfinclude.doStartTag();
		} catch (Throwable e) {
			// An AbortException is swallowed, so an abort ends the run normally. Other errors are
			// logged to the coldfusion.server logger and rethrown when there is no invoker or it
			// lacks OnError. Otherwise they go to onError with an empty second argument and output
			// is still flushed.
			if (!(e instanceof AbortException)) {
				if (appProxy == null || !appProxy.isMethodPresent("OnError")) {
					logService.getLogger("coldfusion.server").error(e);
					throw e;
				} else {
					appProxy.onError(new Object[] { e, "" }, fusionContext);
				}
			}
		} finally {
			// Runs in every outcome: restores mappings, cleans up the application scope and stops
			// the scheduler.
			fusionContext.setUseMappings(oldUseMappings);
			if (appScope != null) {
				ApplicationScopeTracker.cleanUp(appScope);
			}
			scheduler.stop();

		}
		// Adds a trailing newline and flushes buffered page output; reached only when no exception
		// escaped.
		fusionContext.pageContext.getOut().println();
		fusionContext.pageContext.flushOutput();
	}

	private ApplicationScope setupApplicationScope(FusionContext fusionContext) throws Throwable {
		_context = fusionContext.getServletContext();
		// Null means the page class could not be found, so no application handling happens.
		Class<?> basePageClass = TemplateClassLoader.findClass(fusionContext.getServletContext(),
				fusionContext.getPagePath());
		if (basePageClass == null) {
			return null;
		}
		TemplateClassLoader basePageClassLoader = (TemplateClassLoader) basePageClass.getClassLoader();
		// The application file is searched via the page's class loader from the web root; none
		// found returns null.
		File appPathFile = TemplateClassLoader.findApplicationFile(basePageClassLoader, getWebRootPath());
		String applicationPath = null;
		if (appPathFile != null) {
			applicationPath = appPathFile.getPath();
		}
		if (applicationPath == null) {
			return null;
		}
		// An Application.cfm-style file is just included into the current page, and no scope is
		// returned, so there are no onApplicationStart or onError events.
		if (applicationPath.endsWith(".cfm")) {
			InternalIncludeTag cfinclude = new InternalIncludeTag();
			cfinclude.setPageContext(fusionContext.pageContext);
			cfinclude.setParent(fusionContext.parentTag);
			cfinclude.setTemplatePath(applicationPath);
			cfinclude.doStartTag();
			return null;
		}
		// An Application CFC gets the web root as its application path and has events enabled
		// before the application is connected.
		fusionContext.setApplicationPath(getWebRootPath());
		fusionContext.setApplicationEventEnableStatus(true);
		AppEventInvoker appProxy = new AppEventInvoker(applicationPath, true);
		AppHelper appHelper = new AppHelper(fusionContext.pageContext, appProxy.getThisScope(), fusionContext);
		fusionContext.setAppHelper(appHelper);
		Scope scope = appHelper.connectApplication();
		// Only an ApplicationScope result is used: it receives the invoker and settings, a
		// class-loader helper if javasettings exists, and the passArrayByReference setting.
		if (scope instanceof ApplicationScope) {
			ApplicationScope appScope = (ApplicationScope) scope;
			appScope.setEventInvoker(appProxy);
			appHelper.applyAppSettings(appScope);
			Map appSetting = appScope.getApplicationSettingsMap();
			Map javaSetting = (Map) appSetting.get("javasettings");
			if (javaSetting != null) {
				AppClassLoaderHelper appClassLoaderHelper = new AppClassLoaderHelper();
				appClassLoaderHelper.init(javaSetting, applicationPath);
				appScope.setAppClassLoaderHelper(appClassLoaderHelper);
			}
			fusionContext.setPassArrayByReference(appScope.getApplicationSettings().getPassArrayByReference());
			return appScope;
		}
		return null;
	}

	/**
	 * With no -outputdir, uses java.io.tmpdir, adds a separator if it lacks one, then appends
	 * fixed subfolders ending in cfclasses, e.g. "/tmp" gives "/tmp/…/cfclasses". Creates the
	 * directory with parents when missing.
	 */
	private void setupOutputDir() {
		String outputDir = getOutputDir();
		if (outputDir == null) {
			outputDir = System.getProperty("java.io.tmpdir");
			if (!outputDir.endsWith("\\") && !outputDir.endsWith("/")) {
				outputDir = outputDir + File.separator;
			}
			outputDir = outputDir + "Adobe" + File.separator + "ColdFusion" + File.separator + "cfclasses";
			setOutputDir(outputDir);
		}
		File classesDir = new File(outputDir);
		if (!classesDir.exists()) {
			classesDir.mkdirs();
		}
	}

	/**
	 * Same defaulting as setupOutputDir but ending in a logs folder; must run before compileAndRun
	 * starts the logging service.
	 */
	private void setupLogDir() {
		String logDir = getLogDirPath();
		if (logDir == null) {
			logDir = System.getProperty("java.io.tmpdir");
			if (!logDir.endsWith("\\") && !logDir.endsWith("/")) {
				logDir = logDir + File.separator;
			}
			logDir = logDir + "Adobe" + File.separator + "ColdFusion" + File.separator + "logs";
			setLogDirPath(logDir);
		}
		File classesDir = new File(logDir);
		if (!classesDir.exists()) {
			classesDir.mkdirs();
		}
	}

	/**
	 * @return the cfRoot
	 */
	private String getCfRoot() {
		return cfRoot;
	}

	/**
	 * @param cf_root the cfRoot to set
	 */
	private void setCfRoot(String cf_root) {
		cfRoot = cf_root;
	}

	/**
	 * @return the webRootPath
	 */
	private String getWebRootPath() {
		return webRootPath;
	}

	/**
	 * @param webRootPath the webRootPath to set
	 */
	private void setWebRootPath(String webRootPath) {
		this.webRootPath = webRootPath;
	}

	private String getWebInfPath() {
		return webInfPath;
	}

	private void setWebInfPath(String webInfPath) {
		this.webInfPath = webInfPath;
	}

	/**
	 * @return the logDirPath
	 */
	private String getLogDirPath() {
		return logDirPath;
	}

	/**
	 * @param logDirPath the logDirPath to set
	 */
	private void setLogDirPath(String logDirPath) {
		this.logDirPath = logDirPath;
	}

	/**
	 * @return the outputDir
	 */
	private String getOutputDir() {
		return outputDir;
	}

	/**
	 * @param outputDir the outputDir to set
	 */
	private void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
}
