/*
 * Binds every resource class that carries a FilePath annotation to an HK2 factory, so Jersey
 * obtains each instance through getInstance. getInstance first runs the annotated file path
 * through a path filter chain. It then resolves the component file into a template proxy and
 * derives a slash-separated .cfc name from the component metadata. The REST skeleton class loader
 * uses that name to build a skeleton. The use-mappings flag on the current FusionContext is
 * switched on for the whole lookup and handed back in the finally block.
 */
package coldfusion.rest.component;

import coldfusion.filter.EndFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.PathFilter;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.FilePath;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Set;

import javax.ws.rs.ext.Provider;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.binding.BindingBuilderFactory;
import org.glassfish.jersey.server.spi.ComponentProvider;

@Provider
 public class CFComponentProvider implements ComponentProvider {

    /**
     * Set in initialize; bind dereferences it, so initialize must run before any class is bound.
     */
    private ServiceLocator locator;

    private Object getInstance(Class<?> annotatedCFCClass) {
        // Never null here, because bind only registers factories for classes that have this
        // annotation.
        FilePath filePath = annotatedCFCClass.getAnnotation(FilePath.class);

        String path = filePath.value();
        FusionContext fusionContext = FusionContext.getCurrent();
        boolean useMap = true;
        // The value returned when enabling mappings is kept and passed back to setUseMappings in
        // finally, on success and on failure alike.
        useMap = fusionContext.setUseMappings(useMap);

        try {
            // check the file path
            getFilterChain(path).invoke(FusionContext.getCurrent());

            // resolve the cfc
            TemplateProxy proxy = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, new File(path));

            AttributeCollection metadata = (AttributeCollection) proxy.getMetadata();
            String name = (String) metadata.get("name");
            // Turns the dotted component name into a root-relative file name, for example
            // "api.users.Profile" becomes "/api/users/Profile.cfc".
            name = '/' + name.replace('.', '/') + ".cfc";
            // create the resource
            CFComponentSkeleton newInstance = RestSkeletonClassLoader.newInstance(name, FusionContext.getCurrent().pageContext, proxy);

            // Needs an accessible no-argument constructor; any failure here is wrapped into
            // ResourceNotCreatedException below.
            Object jerseyResourceInstance = annotatedCFCClass.newInstance();
            if (jerseyResourceInstance instanceof CFComponentSkeleton) {
                CFComponentSkeleton cfCompSkel = CFComponentSkeleton.class.cast(jerseyResourceInstance);
                // The instance Jersey works with gets the template proxy and page context of the
                // freshly loaded skeleton.
                cfCompSkel.__setTemplateProxy(newInstance.__getTemplateProxy());
                cfCompSkel.__setPageContext(newInstance.__getPageContext());
                return jerseyResourceInstance;
            }

            // a different class loader means the resource was modified after the REST application was registered
            ClassLoader newInstanceLoader = newInstance.getClass().getClassLoader();
            ClassLoader restAppClassLoader = annotatedCFCClass.getClassLoader();
            if (newInstanceLoader != restAppClassLoader) {
                String serviceName = fusionContext.getRestServiceName();
                // The internal default service name is reported as "Default", compared
                // case-insensitively, so "_CF__DEFAULT_" also maps.
                if ("_cf__default_".equalsIgnoreCase(serviceName)) {
                    serviceName = "Default";
                }
                throw new ModifiedResourceException(serviceName);
            }
            return newInstance;
        }
        catch (ModifiedResourceException e) {
            // Rethrown unchanged so the catch-all below does not wrap it as a creation failure.
            throw e;
        }
        catch (Throwable e) {
            // Any other error, including failures of the filter chain or the metadata casts, is
            // reported with the resource class name and the cause's localized message.
            throw new ResourceNotCreatedException(annotatedCFCClass.getName(), e);
        }
        finally {
            fusionContext.setUseMappings(useMap);
        }
    }

    /**
     * Chain of two filters: the PathFilter for the called path, whose next filter is an EndFilter.
     */
    private FusionFilter getFilterChain(String calledPagePath) {
        FusionFilter filter = new EndFilter();
        filter  = new PathFilter(filter,  calledPagePath);
        return filter;
    }

    public static class ResourceNotFoundException extends ApplicationException {

        public String name;

        public ResourceNotFoundException(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps the failing class name and the cause's localized message in public fields next to the
     * wrapped cause.
     */
    public static class ResourceNotCreatedException extends ApplicationException {
        public String name;
        public String message;

        public ResourceNotCreatedException(String name, Throwable t) {
            super(t);
            this.name = name;
            this.message = t.getLocalizedMessage();
        }
    }

    /**
     * Carries the display name of the REST service whose resource was found modified.
     */
    public static class ModifiedResourceException extends ApplicationException {

        public String service;

        public ModifiedResourceException(String service) {
            this.service = service;
        }
    }

    @Override
    public boolean bind(final Class<?> resourceClass, final Set<Class<?>> resourceClasses) {
        if (resourceClass.getAnnotation(FilePath.class) != null) {
            // A new dynamic configuration is created for each bound class and committed once the
            // factory binding is added.
            final DynamicConfiguration dynConfig = this.locator.getService(DynamicConfigurationService.class, new Annotation[0]).createDynamicConfiguration();
            BindingBuilderFactory.addBinding(BindingBuilderFactory.newFactoryBinder(new Factory<Object>() {
                // Captured per factory so each provide call builds an instance of this particular
                // resource class.
                private Class<?> annotatedCFCClass = resourceClass;
                @Override
                public void dispose(Object instance) {
                }

                @Override
                public Object provide() {
                    return getInstance(annotatedCFCClass);
                }
            }).to(resourceClass), dynConfig);
            dynConfig.commit();
            // Returning true claims the class for this provider; classes without FilePath return
            // false.
            return true;
        }

        return false;
    }

    @Override
    public void done() {
    }

    @Override
    public void initialize(final ServiceLocator locator) {
        this.locator = locator;
    }
}
