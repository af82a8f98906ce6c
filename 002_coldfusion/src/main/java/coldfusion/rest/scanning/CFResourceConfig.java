/*
 * Builds a Jersey resource configuration for a ColdFusion REST application. The constructor first
 * canonicalizes the application roots. It then has a CFScanner walk those roots and feed each file
 * to a CFRestResourceScannerListener. It registers the annotated classes that listener produced,
 * plus a fixed set of default provider classes. It also binds custom parameter value factories and
 * a dispatcher into HK2 and adds one Jersey property. Scanning fails with CFRestScanException when
 * no registered class carries @Path. cachedClasses keeps the class set from the last init so that
 * onReload can compute what changed since then.
 */
package coldfusion.rest.scanning;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.method.dispatch.CFVoidVoidDispatchProvider;
import coldfusion.rest.provider.CFCookieParamValueFactoryProvider;
import coldfusion.rest.provider.CFExceptionMapper;
import coldfusion.rest.provider.CFObjectProvider;
import coldfusion.rest.provider.CFQueryParamValueFactoryProvider;
import coldfusion.rest.provider.CFWebApplicationExceptionMapper;
import coldfusion.rest.servlet.CFResponseFilter;
import coldfusion.rest.servlet.CFUriConnegFilter;
import coldfusion.rest.swagger.CFSwaggerApiCreator;
import coldfusion.rest.swagger.SwaggerProviderService;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.smartbear.swagger4j.ApiDeclaration;
import com.smartbear.swagger4j.Swagger;
import com.smartbear.swagger4j.SwaggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

/**
 * This is the Jersey ResourceConfig entry point for bootstrapping resource
 * classes, both Jersey resources classes, and providers. It is configured with
 * the resource classes found by scanning the application roots for CFCs and
 * with a set of default ColdFusion providers.
 *
 * In short, we have a ColdFusion specific implementation of this class that is
 * content to only build and configure itself.
 *
 */
public class CFResourceConfig extends ResourceConfig {
	private static final Logger LOGGER = CFLogs.RESTSERVICE_LOG;
	/**
	 * Snapshot of getClasses() taken at the end of every init; onReload diffs the live set against
	 * it.
	 */
	private final Set<Class<?>> cachedClasses = new HashSet();
	private CFScanner scanner;
	private final ServletContext serv;
	private String[] applicationRoot;
	private boolean skipCFC;
	private final AppNameRootPair appNameRootPair;
	public CFResourceConfig(File[] applicationRoot, ServletContext servletContext, boolean skipCFC, AppNameRootPair appNameRootPair) {
		this.serv = servletContext;
		this.skipCFC = skipCFC;
		// Stored as canonical strings because the listener matches them by prefix against
		// canonical CFC paths produced by CFScanner.
		this.applicationRoot = new String[applicationRoot.length];
		this.appNameRootPair = appNameRootPair;
		for (int i = 0; i < applicationRoot.length; i++) {
			try {
				this.applicationRoot[i] = applicationRoot[i].getCanonicalPath();
			} catch (IOException e) {
				// If canonicalization fails with IOException, the absolute path is used instead,
				// so prefix matching may then fail for that root.
				this.applicationRoot[i] = applicationRoot[i].getAbsolutePath();
			}
		}
		// Runs only after serv, skipCFC, appNameRootPair and the root strings are all assigned,
		// because init and the listener read every one of them.
		init(applicationRoot, skipCFC);

		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// Ranks order these bindings against other implementations of the same contract,
				// and higher wins; the query provider (2000) is placed above the cookie provider
				// (1999).
				bind(CFQueryParamValueFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class).ranked(2000);
				bind(CFCookieParamValueFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class).ranked(1999);
				bind(CFVoidVoidDispatchProvider.class).to(ResourceMethodDispatcher.Provider.class).ranked(1000);
			}
		});

		// setProperties replaces all existing properties, so the current ones are copied first to
		// keep them.
		Map<String, Object> properties = new HashMap<String, Object>();
		if (null != getProperties()) {
			properties.putAll(getProperties());
		}
		// Makes Jersey set the error status on the response rather than calling sendError.
		properties.put("jersey.config.server.response.setStatusOverSendError", true);
		setProperties(properties);
	}

	private void init(File[] applicationRoot, boolean skipCFC) {
		if (LOGGER.isDebugEnabled()) {
			StringBuilder b = new StringBuilder();
			StringBuilder appRoots = new StringBuilder();
			for (int i = 0; i < this.applicationRoot.length; i++) {
				appRoots.append(this.applicationRoot[i]);
			}
			b.append(RB.getString(this, "CFResourceConfig.ScanningInApplication", new Object[] { appRoots.toString() }));
			LOGGER.debug(b.toString());
		}
		// The scanner gets the original File roots, while the listener gets the canonical strings
		// held in the field.
		init(new CFScanner(applicationRoot, skipCFC));
	}

	/**
	 * Scans with the given scanner and registers the found resource classes
	 * together with the default providers.
	 */
	public void init(CFScanner scanner) {
		// Kept so onReload can rescan the same roots.
		this.scanner = scanner;
		// One factory is shared by the per-component API declarations and the resource listing
		// built from them below.
		SwaggerFactory factory = Swagger.createSwaggerFactory();
		/* Scanning of all file resources and inferring resources from them. */
		CFRestResourceScannerListener scannerListener = new CFRestResourceScannerListener(serv, applicationRoot, skipCFC, factory,appNameRootPair);
		scanner.scan(scannerListener);
		// The listener hands back a set, so a class produced twice is registered once.
		registerClasses(scannerListener.getAnnotatedClasses());
		registerClasses(getDefaultProviderClasses());
		/* General inference checks. For instance, the presence of resources */
		Set<Class> rootResourceClasses = get(Path.class);
		if (rootResourceClasses.isEmpty()) {
			LOGGER.error(RB.getString(this, "CFResourceConfig.NoRoortResourcesFound"));
			throw new CFRestScanException();
		}
		if (LOGGER.isDebugEnabled() && ((!getClasses().isEmpty()))) {
			logClasses(RB.getString(this, "CFResourceConfig.RootResourcesFound"), rootResourceClasses);
			Set<Class> providerClasses = get(Provider.class);
			if (providerClasses.isEmpty()) {
				LOGGER.debug(RB.getString(this, "CFResourceConfig.NoProviderClassesFound"));
			} else {
				logClasses(RB.getString(this, "CFResourceConfig.ProviderClassesFound"), providerClasses);
			}
		}

		// SwaggerProviderService is registered whenever documentation is enabled, but the resource
		// listing is created only if at least one declaration was collected.
		if (appNameRootPair.isGenrateRestDoc()) {
			registerClasses(SwaggerProviderService.class);
			List<ApiDeclaration> apiDeclerations = scannerListener.getApiDeclerations();
			if (apiDeclerations != null && !apiDeclerations.isEmpty()) {
				CFSwaggerApiCreator  swaggerApiCreator = new CFSwaggerApiCreator();
				swaggerApiCreator.createResourceListing(serv, factory, appNameRootPair, apiDeclerations);
			}
		}
		// The snapshot is taken after all registrations, including SwaggerProviderService.
		cachedClasses.clear();
		cachedClasses.addAll(getClasses());
	}

	private Set<Class<?>> getDefaultProviderClasses() {
		Set<Class<?>> providerClasses = new HashSet<Class<?>>();
		providerClasses.add(CFResponseFilter.class);
		providerClasses.add(CFUriConnegFilter.class);
		providerClasses.add(CFObjectProvider.class);
		providerClasses.add(CFExceptionMapper.class);
		providerClasses.add(CFWebApplicationExceptionMapper.class);
		providerClasses.add(GZipEncoder.class);
		return providerClasses;
	}

	/**
	 * Keeps changes made to the class set outside init across a rescan. Example: the last init
	 * left {A,B}, then X was added and B removed, giving live {A,X}. That yields add {X} and
	 * remove {B}, and a rescan that again finds {A,B} ends as {A,X}.
	 */
	public void onReload() {
		Set<Class<?>> classesToRemove = new HashSet<Class<?>>();
		Set<Class<?>> classesToAdd = new HashSet<Class<?>>();
		for (Class c : getClasses()) {
			if (!cachedClasses.contains(c)) {
				classesToAdd.add(c);
			}
		}
		for (Class c : cachedClasses) {
			if (!getClasses().contains(c)) {
				classesToRemove.add(c);
			}
		}
		// Cleared before init so the rescan and default providers are registered into an empty
		// set; init's snapshot is then taken before the diffs are reapplied.
		getClasses().clear();
		init(scanner);
		getClasses().addAll(classesToAdd);
		getClasses().removeAll(classesToRemove);
	}

	/**
	 * Returns a new set of the registered classes that carry the given annotation, skipping null
	 * entries.
	 */
	private Set<Class> get(Class<? extends Annotation> ac) {
		Set<Class> s = new HashSet<Class>();
		for (Class c : getClasses()) {
			if (c != null && c.isAnnotationPresent(ac)) {
				s.add(c);
			}
		}
		return s;
	}

	private void logClasses(String s, Set<Class> classes) {
		StringBuilder b = new StringBuilder();
		b.append(s);
		for (Class c : classes) {
			// Each class goes on its own indented line under the heading text.
			b.append('\n').append("  ").append(c);
		}
		LOGGER.debug(b.toString());
	}

	/**
	 * Thrown by init when the scan produces no root resource class.
	 */
	public static class CFRestScanException extends ApplicationException {
	}
}
