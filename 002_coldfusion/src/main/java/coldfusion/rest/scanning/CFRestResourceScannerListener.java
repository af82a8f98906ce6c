/*
 * Receives files from CFScanner. onAccept keeps names ending in .cfc, and onProcess resolves each
 * component under a new FusionContext built on dummy request and response objects. For components
 * whose metadata has restPath, or rest set true, it collects a generated annotated class from
 * RestSkeletonClassLoader. When documentation is enabled it also builds a Swagger ApiDeclaration
 * per component. State accumulates across calls, and CFResourceConfig reads it through
 * getAnnotatedClasses and getApiDeclerations once the scan is done.
 */
package coldfusion.rest.scanning;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.rest.swagger.CFSwaggerApiCreator;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.Key;
import coldfusion.util.RB;

import com.smartbear.swagger4j.ApiDeclaration;
import com.smartbear.swagger4j.SwaggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CFRestResourceScannerListener {

	private final List<Class<?>> rootResourceClasses = new ArrayList<Class<?>>();
	private final List<ApiDeclaration> apiDeclerations  = new ArrayList<ApiDeclaration>();
	private final ServletContext serv;
	private final String[] applicationRoot;
	private boolean skipCFC;
	private final SwaggerFactory factory;
	private final AppNameRootPair appNameRootPair;

	public CFRestResourceScannerListener(ServletContext serv, String[] applicationRoot, boolean skipCFC, SwaggerFactory factory, AppNameRootPair appNameRootPair) {
		this.serv = serv;
		this.applicationRoot = applicationRoot;
		this.skipCFC = skipCFC;
		this.factory = factory;
		this.appNameRootPair = appNameRootPair;
	}

	/**
	 * The suffix test is case-sensitive, so a name ending in ".CFC" is rejected.
	 */
	public boolean onAccept(String name) {
		return name.endsWith(".cfc");
	}

	public void onProcess(String cfcPath, InputStream in) throws IOException {
		TemplateProxy proxy = null;
		FusionContext fusionContext = getDummyFusionContext(cfcPath);
		// setCurrent returns the previous context, which the finally block restores so the thread
		// is not left bound to the dummy context, even on failure.
		FusionContext oldContext = FusionContext.setCurrent(fusionContext);

		try {
			proxy = TemplateProxyFactory.resolveFile(fusionContext.pageContext, new File(cfcPath));

			AttributeCollection metadata = (AttributeCollection) proxy.getMetadata();
			String restAttribute = (String) metadata.get(Key.getInstance("rest"));
			String restPathAttribute = (String) metadata.get(Key.getInstance("restPath"));

			// Without a rest attribute, a restPath alone is enough to register the component; with
			// rest present, only a value that casts to true leads to registration.
			if (null == restAttribute) {
				if (null != restPathAttribute) {
					Class<?> annotatedClass = getAnnotatedClass(cfcPath, proxy);
					if (annotatedClass != null) {
						rootResourceClasses.add(annotatedClass);
					}
				}
			} else if (Cast._boolean(restAttribute.trim())) {
				String substring = null;
				int maxLength = -1;
				// Use the longest matching application root to derive the rest path
				for (int i = 0; i < applicationRoot.length; i++) {
					if (cfcPath.startsWith(applicationRoot[i])) {
						if (maxLength == -1 || maxLength < applicationRoot[i].length()) {
							// Example: root "/srv/app" and path "/srv/app/api/User.cfc" give
							// "/api/User", because the length minus 4 drops ".cfc". If "/srv" is
							// also a root, the longer "/srv/app" wins.
							substring = cfcPath.substring(applicationRoot[i].length(), cfcPath.length() - 4);
							maxLength = applicationRoot[i].length();
						}
					}
				}
				// If no root is a prefix, substring is still null and this call throws, which the
				// catch below wraps. The separator is escaped for the regex, so on Windows
				// "\api\User" becomes "/api/User".
				substring = substring.replaceAll("\\" + File.separator, "/");
				// Guarantees a leading slash, e.g. "api/User" becomes "/api/User".
				substring =  substring.startsWith("/") ? substring : "/" + substring;
				// Set on the same page context before getAnnotatedClass is called for this
				// component.
				fusionContext.pageContext.setAttribute("_restpath_", substring);
				Class<?> annotatedClass = getAnnotatedClass(cfcPath, proxy);
				if (annotatedClass != null) {
					rootResourceClasses.add(annotatedClass);
				}
			}
			// Runs whenever either attribute exists, whatever value rest has.
			if (null != restPathAttribute || null != restAttribute) {
				boolean isDoc = appNameRootPair.isGenrateRestDoc();
				if (isDoc) {
					CFSwaggerApiCreator swaggerApiCreator = new CFSwaggerApiCreator();
					ApiDeclaration apiDecleration = swaggerApiCreator.generateApiDeclaration(proxy, factory, appNameRootPair, fusionContext.pageContext);
					apiDeclerations.add(apiDecleration);
					swaggerApiCreator = null;
					}
				}
		} catch (Throwable e) {
			// Every failure, including errors, is wrapped with the CFC path; CFScanner decides
			// whether it stops the scan.
			throw new RuntimeException(RB.getString(this, "CFRestResourceScannerListener.ExceptionOnResolving", new Object[] { cfcPath }), e);
		} finally {
			FusionContext.setCurrent(oldContext);
		}
	}

	private Class<?> getAnnotatedClass(String cfcPath, TemplateProxy proxy) throws Throwable {
		return RestSkeletonClassLoader.getAnnotatedClass(cfcPath, proxy, skipCFC);
	}

	public Set<Class<?>> getAnnotatedClasses() {
		// Copies into a set, dropping duplicates and leaving the internal list untouched.
		return new HashSet<Class<?>>(rootResourceClasses);
	}

	public List<ApiDeclaration> getApiDeclerations() {
		return apiDeclerations;
	}

	/**
	 * Builds a new context for each component, using a dummy request for the CFC path, a response
	 * writing into an in-memory buffer and the REST servlet, with mappings enabled.
	 */
	private FusionContext getDummyFusionContext(String cfcPath) {
		FusionContext fusionContext = FusionContext.getCurrent();
		HttpServletRequest req = null;
		HttpServletResponse resp = null;
		fusionContext = new FusionContext();
		fusionContext.setUseMappings(true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (req == null) {
			req = new DummyHttpServletRequest(cfcPath);
		}
		if (baos != null || resp == null) {
			resp = new DummyHttpServletResponse(baos);
		}

		Servlet servlet = CFRestServlet.getCFRestServlet();
		fusionContext.setServletObjects(servlet, req, resp);
		fusionContext.setPagePath(cfcPath);
		try {
			// Request-scope initialization failures are wrapped with the CFC path.
			fusionContext.SymTab_initForRequest(true);
		} catch (Throwable e) {
			throw new RuntimeException(RB.getString(this, "CFRestResourceScannerListener.ExceptionOnInitializing", new Object[] { cfcPath }), e);
		}
	
		return fusionContext;
	}

}
