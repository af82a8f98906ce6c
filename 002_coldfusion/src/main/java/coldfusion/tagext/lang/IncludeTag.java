/*
 * Includes one template in the calling page, either by loading it as a compiled page and running
 * it in the caller's context, or by writing the file's text out unchanged. setTemplate(String)
 * first turns the name into a file: it looks beside the including page, then asks the runtime
 * service. It then calls checkForType, which decides compileIncluded, and passes the path to
 * setTemplate(String, VariableScope), which loads and initializes the target page and hands over
 * the caller's scopes. doStartTag relies on the state setTemplate leaves: it invokes targetPage or
 * streams the file, and records the path in the root page context so runOnce can skip repeats.
 * releaseTag frees the target page, and release resets the per-use flags.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.MissingIncludeException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Scope;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.GenericTag;
import coldfusion.util.BOMReader;
import coldfusion.util.RuntimeWrapper;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFilePermission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class IncludeTag extends GenericTag {

	private static final long	serialVersionUID	= 1L;
	/**
	 * The compiled page loaded by resolveCompileTemplate; releaseTag sets it back to null.
	 */
	CfJspPage					targetPage;
	/**
	 * Page context returned by targetPage.initialize; it receives the caller's function-local,
	 * query and thread scopes and the whitespace settings.
	 */
	NeoPageContext				tagPageContext;
	/**
	 * True means the template is compiled and invoked; false means doStartTag writes it out as
	 * static text. checkForType sets it, and release resets it to true.
	 */
	private boolean				compileIncluded	= true;
	/**
	 * When false, checkForType throws for any file that isn't .cfm/.cfml instead of consulting the
	 * extra-extension setting.
	 */
	private boolean				checkCompileExt	= false;

	private static String		WILDCARD		= "*";

	RuntimeService				runtime			= ServiceFactory.getRuntimeService();
	/**
	 * Path of the resolved template. It is set even for static includes, because doStartTag reads
	 * the file from it.
	 */
	String						canonicalLocation;


	/**
	 * Application settings take precedence over the server-wide runtime value; a null or empty
	 * setting returns null, meaning no extensions beyond .cfm and .cfml are allowed.
	 */
	public String[] getCompileExtForInclude() {
		ApplicationSettings appSettings = FusionContext.getApplicationSettings();

		String allowedExtraFileExts = null;
		if (appSettings != null) {
			allowedExtraFileExts = appSettings.getCompileExtForInclude();
		} else {
			allowedExtraFileExts = ServiceFactory.getRuntimeService().getCompileExtForInclude();
		}

		if (allowedExtraFileExts == null || allowedExtraFileExts.equals("")) {
			return null;
		}

		// Entries are trimmed, so "txt, html" yields "txt" and "html".
		return allowedExtraFileExts.trim().split("\\s*,\\s*");
	}


	public String getCanonicalLocation() {
		return canonicalLocation;
	}

	/**
	 * Thrown by setTemplate when the template doesn't exist.
	 */
	public static class NoSuchIncludeTemplateException extends MissingIncludeException {
		private static final long	serialVersionUID	= 1L;
		String						tagName;

		public NoSuchIncludeTemplateException(String missingFileName, String tagName) {
			this.missingFileName = missingFileName;
			this.tagName = tagName;
		}

		public String getTagName() {
			return tagName;
		}
	}

	/**
	 * Thrown by checkForType when the template doesn't have an allowed extension.
	 */
	public static class InvalidIncludeTemplateException extends MissingIncludeException {
		private static final long	serialVersionUID	= 1L;
		String						tagName;

		/**
		 * Built without a tag name; setTemplate(String) fills it in with setTagName before
		 * rethrowing.
		 */
		public InvalidIncludeTemplateException(String missingFileName) {
			this.missingFileName = missingFileName;
		}

		public InvalidIncludeTemplateException(String missingFileName, String tagName) {
			this.missingFileName = missingFileName;
			this.tagName = tagName;
		}

		public String getTagName() {
			return tagName;
		}

		public void setTagName(String tagName) {
			this.tagName = tagName;
		}
	}

	/**
	 * Sets the canonical location of the template that is to be included.
	 */
	public void setTemplatePath(String canonicalPath) throws Throwable {
        // The path is taken as already canonical, so the lookup and checkForType steps of
        // setTemplate(String) are skipped and compileIncluded keeps its current value.
        setTemplate(canonicalPath, ((NeoPageContext) pageContext).getVariableScope());
    }

	/**
	 * The location is stored before the compile check so that a static include still knows which
	 * file to read.
	 */
	protected void setTemplate(String canonicalPath, VariableScope vs) {
        canonicalLocation = canonicalPath;
        NeoPageContext neoContext = (NeoPageContext) pageContext;
        if (compileIncluded) {
            resolveCompileTemplate(canonicalPath, vs, neoContext);
        }
    }

	/**
	 * When sandbox and JVM security are both on, read permission on the path is checked first,
	 * unless the path lies under a custom tag directory or one of the WEB-INF system folders;
	 * loading then runs inside doPrivileged.
	 */
	private void resolveCompileTemplate(String canonicalPath, VariableScope vs, NeoPageContext neoContext) throws Error {
		LocalScope locscope = neoContext.getActiveFunctionLocalScope();
		try {
		if (ServiceFactory.getSecurityService().isSandboxSecurityEnabled() && ServiceFactory.getSecurityService().isJvmSecurityEnabled()) {
			boolean access_override = false;
			// Each custom tag path is passed through evaluate and, on Windows, has its slashes
			// flipped, so that the plain startsWith test compares like with like; for example
			// "C:/tags" becomes "C:\tags" and matches "C:\tags\x.cfm".
			Iterator ctiterator = runtime.getCustomtags().values().iterator();  
			while (ctiterator.hasNext()){
				String value = ctiterator.next().toString();
				value = ((RuntimeServiceImpl) runtime).evaluate(value);
				if (SystemInfo.isWindows()) {
					value = value.replace("/","\\");
				}
				if (canonicalPath.startsWith(value))
				{
					access_override = true;
				}
			}
			// check for system utilized tag from WEB-INF directory
			String webinf = pageContext.getServletContext().getRealPath("/WEB-INF");
			// With the trailing separator in place, the prefixes built below read as
			// "…/WEB-INF/cftags" and so on.
			if (!webinf.endsWith(File.separator)) {
				webinf = webinf + File.separator;
			}
			if (!access_override && canonicalPath.startsWith(webinf)) {
				if (canonicalPath.startsWith(webinf + "exception") || canonicalPath.startsWith(webinf + "cftags") || 
						canonicalPath.startsWith(webinf + "debug")) {
					access_override = true;
				}
			}
			// checkPermission throws when read access is denied, so the class is never loaded.
			if (!access_override)
			{
				if (VFSFileFactory.checkIfVFile(canonicalPath)) {
                    AccessController.checkPermission(new VFilePermission(canonicalPath, "read"));
                } else {
                    AccessController.checkPermission(new FilePermission(canonicalPath, "read"));
                }
			}	
			// Loading runs with this class's permissions rather than those of the code on the call
			// stack.
			targetPage = (CfJspPage)AccessController.doPrivileged(new TemplateClassLoaderPrivilege(application, canonicalPath, vs, locscope));
		}
		else {
			targetPage = TemplateClassLoader.newInstance(application, canonicalPath, vs, locscope);
		}
		tagPageContext = targetPage.initialize(neoContext, this);
		// make the caller's function local scope visible to the included page
		LocalScope _localScope = neoContext.getActiveFunctionLocalScope();
                if(_localScope != null)
                	tagPageContext.pushNewFunctionLocalScope(_localScope);
		propagateDefaultQueryScope(tagPageContext, neoContext);
		} catch(RuntimeException ex) {
			throw ex;
		} catch (Error ex){
			// Unchecked exceptions and errors pass through unchanged; anything checked, such as
			// the PrivilegedActionException thrown by doPrivileged, is wrapped because this method
			// declares none.
			throw ex;
		} catch(Throwable ex) {
			throw new RuntimeWrapper(ex);
		}
		}

	/**
	 * Carries the loader arguments into doPrivileged; if run throws a checked exception,
	 * doPrivileged rethrows it wrapped in PrivilegedActionException.
	 */
	static class TemplateClassLoaderPrivilege implements  PrivilegedExceptionAction {

		ServletContext app; 
		String canonicalPath; 
		VariableScope s; 
		LocalScope ls; 

		TemplateClassLoaderPrivilege(ServletContext app, String canonicalPath, VariableScope s, LocalScope ls)
		{
			this.app = app;this.canonicalPath = canonicalPath; this.s = s; this.ls = ls;
		}
		
		public Object run() throws Exception {
			try {
			   return	TemplateClassLoader.newInstance(app, canonicalPath, s, ls);
			} catch (RuntimeException ex) {
				throw ex;
			}
		}
	}

	
	/**
	 * Used by setTemplate(String) to resolve a path when a security manager is installed.
	 */
	static class ResolveTemplatePathPrivilege implements PrivilegedAction {
		RuntimeService runtime;
		String path;

		ResolveTemplatePathPrivilege(RuntimeService runtime, String path) {
			this.runtime = runtime;
			this.path = path;
		}

		public Object run() {
			return runtime.resolveTemplatePath(path);
		}
	}

	static class ResolveTemplateNamePrivilege implements PrivilegedAction {
		RuntimeService runtime;
		PageContext pageContext;
		String name;
		String ext;

		ResolveTemplateNamePrivilege(RuntimeService runtime, PageContext pageContext, String name, String ext) {
			this.runtime = runtime;
			this.pageContext = pageContext;
			this.name = name;
			this.ext = ext;
		}

		public Object run() {
			return runtime.resolveTemplateName(name, ext);
		}
	}

	protected void propagateDefaultQueryScope(NeoPageContext tagPageContext, NeoPageContext pageContext) {
		tagPageContext.propagateDefaultQueryScope(pageContext);
	}

	/**
	 * Returns a reused tag instance to compile-on, with extension checks off.
	 */
	public void release() {
		super.release();
		compileIncluded = true;
		checkCompileExt = false;
	}



	/**
	 * Releases the target page first; the base class is then released when release is true, or
	 * when it is false only if the variable scope isn't cached.
	 */
	public void releaseTag(boolean release) {
		if (targetPage != null) {
			targetPage.release(release);
			tagPageContext = null;
			targetPage = null;
		}
		if (release) {
			super.releaseTag(true);
		} else if (!isCacheVarScope()) {
			super.releaseTag(false);
		}
	}

	public void releaseTag() {
		releaseTag(true);
	}


	/**
	 * Converts the template name to a canonical path, and then calls setTemplate(String, VariableScope).
	 */
	public void setTemplate(String template) {
		NeoPageContext neoContext;
		// NUL characters become spaces before the name is used as a file path.
		template = template.replace('\0', ' ');
		String fsTemplate = fileSystemPath(template);
		File includeCanonicalFile = null;

		// a relative template is looked for first in the folder of the including page
		Object page = ((NeoPageContext) pageContext).getPage();
		// A relative name is first tried beside the including page; for example, "inc/x.cfm" from
		// /app/a/index.cfm tries /app/a/inc/x.cfm. The result is kept only if that file exists.
		if (!template.startsWith("/") && !template.startsWith("\\") && page instanceof CfJspPage && ((CfJspPage) page).getPagePath() != null) {
			includeCanonicalFile = new File(new File(((CfJspPage) page).getPagePath()).getParentFile(), fsTemplate);
			if (!includeCanonicalFile.isFile()) includeCanonicalFile = null;
		}
		// resolve under privilege when a security manager is installed
		if (includeCanonicalFile == null && System.getSecurityManager() == null) {
			includeCanonicalFile = runtime.resolveTemplatePath(fsTemplate);
		} else if (includeCanonicalFile == null)
			includeCanonicalFile = (File)AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, fsTemplate));
		
		// A missing file is reported under the name the tag was called by, or under CFINCLUDE by
		// default.
		if (includeCanonicalFile == null) {
			if (calledName !=null)
				throw new NoSuchIncludeTemplateException(template, calledName);
			else
				throw new NoSuchIncludeTemplateException(template, "CFINCLUDE");
		}
		if(includeCanonicalFile != null){
			try {
				// Setting the flag makes checkForType fall back to the extra-extension setting
				// instead of rejecting a non-.cfm file outright.
				checkCompileExt = true;		
				checkForType(template, includeCanonicalFile);
			} catch (InvalidIncludeTemplateException e) {
				if (calledName != null) {
					e.setTagName(calledName);
				} else {
					e.setTagName("CFINCLUDE");
				}
				throw e;
			}
		}
		neoContext = (NeoPageContext) pageContext;
		VariableScope vs = neoContext.getVariableScope();
		setTemplate(includeCanonicalFile.getPath(), vs);

		// For a static include no page was loaded, so there is no tagPageContext to pass scopes
		// to.
		if (!compileIncluded) {
			//We are done here.
			return;
		}
		
		// pass the thread attribute and thread local scopes on to the included page
		Scope threadAttributeScope = neoContext.getThreadAttributeScope();
		if (threadAttributeScope != null) {
			tagPageContext.setThreadAttributeScope(threadAttributeScope);
		}
		LocalScope threadLocalScope = neoContext.getThreadLocalScope();
		if (threadLocalScope != null) {
			tagPageContext.setThreadLocalScope(threadLocalScope);
		}
	}

	/**
	 * Gives .cfm and .cfml files no further check. Otherwise, when checkCompileExt is on, a listed
	 * extension sets compileIncluded true and anything else sets it false. For example, with the
	 * setting "txt", a.txt is compiled, while a.html becomes static text.
	 */
	protected void checkForType(String template, File includeCanonicalFile) {
		try {
			String filePath = includeCanonicalFile.getCanonicalPath();
			// An empty canonical path is accepted without any change to compileIncluded.
			if (filePath == null || filePath.length() <= 0)
				return;
			String uFilePath = filePath.toUpperCase();
			if (uFilePath.endsWith(CFM) || uFilePath.endsWith(CFML))
				return;
			if (checkCompileExt) {
				String[] allowedExtraExtensions = getCompileExtForInclude();
				if (allowedExtraExtensions != null) {
					for (String ext : allowedExtraExtensions) {
						// Entries are upper-cased before comparing against the upper-cased path,
						// so both "TXT" and "txt" match "/x/A.TXT". A "*" entry accepts
						// any file.
						if (ext.equals(IncludeTag.WILDCARD) || uFilePath.endsWith("."+ext.toUpperCase())) {
							compileIncluded = true;
							return;
						}
					}
				}
				compileIncluded = false;
				return;
			}
			// Reached only when checkCompileExt is off and the file isn't .cfm/.cfml.
			throw new InvalidIncludeTemplateException(template);
		} catch (IOException e) {
			// getCanonicalPath can fail on I/O; the error is rethrown unchecked.
			throw new RuntimeWrapper(e);
		}
	}
	
	private static final String	CFML	= ".CFML";
	private static final String	CFM		= ".CFM";

	/**
	 * Returns the template associated with this tag
	 */
	public CfJspPage getTemplate() {
		return targetPage;
	}

	public int doStartTag() throws javax.servlet.jsp.JspException {
		if (canProcessPage()) {
			// The file is recorded before it runs, so a runOnce include of the same file nested
			// inside it is skipped.
			getRootPageContext().addIncludedFile(canonicalLocation);
			DebuggingService debuggingService;
			long startTime = 0;
			onTagStart();
			debuggingService = ServiceFactory.getDebuggingService();
			// Timing is taken only when a debugger is attached and template events are on; the
			// finally block reports it even if the include throws.
			if (debuggingService.getDebugger() != null && debuggingService.check(DebuggingService.TEMPLATE_EVENT)) {
				startTime = System.currentTimeMillis();
			}
			try {
				// compiled templates are invoked; others are written out as static content
				if (compileIncluded) {
					handlePageInvoke(startTime, debuggingService);
				} else
					addStaticTemplateContent(canonicalLocation, (NeoPageContext)pageContext);

			} finally {
				if (debuggingService != null && debuggingService.getDebugger() != null && debuggingService.check(DebuggingService.TEMPLATE_EVENT)) {
					String sPath = canonicalLocation;
					debuggingService.getDebugger().template(sPath, startTime, System.currentTimeMillis());
				}
				onTagEnd();
			}
		}
		// The tag never processes a body.
		return Tag.SKIP_BODY;
	}


	/**
	 * Initialize effective whitespace management mode for this parse only.
	 */
	protected void intializeWhitespaceManagementSettings() {

		try {
			if (tagPageContext != null)
				tagPageContext.pushWSManagementSetting(ServiceFactory.getRuntimeService().getWhitespace());
		} catch (Exception ex) {
			// if the setting can't be read, fall back to no whitespace management
			if (tagPageContext != null)
				tagPageContext.pushWSManagementSetting(false);
		}

	}

	/**
	 * Clean up.
	 */
	protected void cleanupWhitespaceManagementSettings() {
		if (tagPageContext != null) {
			tagPageContext.popWSManagementSetting();
		}
	}

	/**
	 * Unifies separators for the platform; for example, "a\b/c.cfm" becomes "a/b/c.cfm" on Unix.
	 */
	protected String fileSystemPath(String path) {
		String result;

		if (File.separatorChar == '/') {
			result = path.replace('\\', '/');
		} else {
			result = path.replace('/', '\\');
		}
		return result;
	}

	/**
	 * Set from the tag attribute; when true, canProcessPage skips a file already included under
	 * the same root page context.
	 */
	private boolean runOnce = false;

	public void setRunonce(boolean value) {
		runOnce = value;
	}

	/**
	 * @return the tagPageContext
	 */
	public NeoPageContext getPageContext() {
		return tagPageContext;
	}

    public class FileNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        private String file;
        FileNotFoundException(String file) {
            this.file = file;
        }
        public String getFile() {
            return file;
        }
    }

    /**
     * Returns false only when runOnce is set and the root context already holds this location.
     */
    private boolean canProcessPage() {
    	if (runOnce) {
    		if (getRootPageContext().getIncludedFile(canonicalLocation) != null) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Walks the parent chain to the topmost tag. If that tag is an IncludeTag, its page context
     * serves as the root, so the included-file record is shared across nested includes; otherwise
     * this tag's pageContext is used.
     */
    private NeoPageContext getRootPageContext() {
		if (getParent() != null) {
			Tag pageParent = getParent();

			while (pageParent.getParent() != null) {
				pageParent = pageParent.getParent();
			}
			if (pageParent != null && pageParent instanceof IncludeTag) {
				return ((IncludeTag)pageParent).getPageContext();
			}
		}

    	return (NeoPageContext) pageContext;
    }

    /**
	 * The actual page body invoking code.
	 */
    private void handlePageInvoke(long startTime, DebuggingService debuggingService) throws Error, JspException {
    	try {
    		intializeWhitespaceManagementSettings();
			// register UDFs defined in the included template
			targetPage.registerUDFs();
			
			//Pushing super scope
              NeoPageContext neoContext = (NeoPageContext) pageContext;
              LocalScope superScope = null;
                superScope = neoContext.getSuperScope();
		
			if(superScope != null)
				targetPage.pageContext.pushSuperScope(superScope);

			try {
				targetPage.invoke(fContext);
			} finally {
				if (superScope != null)
					targetPage.pageContext.popSuperScope();
			}	
		} catch(RuntimeException ex) {
			throw ex;
    	} catch (Error ex){
    		throw ex;
		} catch (JspException ex) {
			throw ex;
    	} catch (Throwable ex){
			// Checked exceptions other than JspException are wrapped, since only Error and
			// JspException are declared.
			throw new RuntimeWrapper(ex);
		} finally {
			cleanupWhitespaceManagementSettings();

    	}
    }

	/**
	 * Reads the whole file through BOMReader in the default file charset and writes it to the page
	 * output. The buffer is only sized from the file length as a starting capacity.
	 */
	private void addStaticTemplateContent(String canonicalPath, NeoPageContext neoContext) {
		Reader in = null; 
		try {
			File f = null;
			if (canonicalPath != null) {
				f = VFSFileFactory.getFileObject(canonicalPath);
				if (canonicalPath.length() == 0 || !f.exists()) {
					throw new FileNotFoundException(canonicalPath);
				}
			}
			char[]buf = new char[1024];
			StringBuffer buffer = new StringBuffer((int) f.length());
			in = new BOMReader(new BufferedInputStream(VFSFileFactory.getInputStream(canonicalPath)), RuntimeService.defaultFileCharset, true);
			int count;
			while ((count = in.read(buf)) != -1)
				buffer.append(buf, 0, count);
			// provide support for WSMode
			JspWriter out = pageContext.getOut();
			// Wrapping the write in cfoutput(true/false) makes a CFOutput writer treat the text as
			// output under its whitespace mode.
			if (out instanceof CFOutput)
    				((CFOutput)out).cfoutput(true);
			out.write(buffer.toString());
			if (out instanceof CFOutput)
    				((CFOutput)out).cfoutput(false);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Error ex){
			throw ex;
		} catch (Throwable ex){
			throw new RuntimeWrapper(ex);
		} finally {
			// A failure while closing the reader is ignored, so it can't hide an earlier exception
			// or the content already written.
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {				
			}
		}
	}
		
}
