/*
 * Turns a REST CFC's TemplateProxy into a loadable Java class and into ready skeleton instances.
 * Both public methods go through load, which reads the output directory stored in the
 * ServletContext and the component name from the proxy's metadata. It then asks a fresh loader for
 * that class.
 */
package coldfusion.rest.classloader;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.RB;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;
import coldfusion.xml.rpc.CFComponentSkeleton;

/**
 * Loads the Java classes that stand for REST CFCs: a CFC's skeleton with the JAX-RS annotations
 * of its metadata. The class is kept on the component's metadata, so every loader hands out the
 * same class until the CFC changes; a changed CFC gets a new class from a new loader.
 */
public class RestSkeletonClassLoader extends BaseSkeletonClassLoader {

    public RestSkeletonClassLoader(String outputdir, NeoPageContext pageContext) {
        super(outputdir, pageContext, true);
    }

    /**
     * The resource class of the CFC at cfcPath. When it can't be made and skipCFC is set, the CFC
     * is left out of the application (null) and the error logged; otherwise the error is thrown.
     */
    public static Class<?> getAnnotatedClass(String cfcPath, TemplateProxy proxy, boolean skipCFC) throws Throwable {
        // This uses the page context of the thread's current FusionContext, so a request context
        // must be set when this runs.
        try {
            return load(FusionContext.getCurrent().pageContext, proxy);
        } catch (Throwable t) {
            if (!skipCFC) {
                throw t;
            }
            // cfcPath is used only in this log message.
            CFLogs.RESTSERVICE_LOG.error(RB.getString(RestSkeletonClassLoader.class, "RestSkeletonClassLoader.SkippedCFC", cfcPath), t);
            return null;
        }
    }

    /**
     * A skeleton instance of the CFC (requestPath names it, such as "/api/Users.cfc") that calls
     * the given proxy in the given page context.
     */
    public static CFComponentSkeleton newInstance(String requestPath, NeoPageContext pageContext, TemplateProxy proxy)
            throws Throwable {
        CFComponentSkeleton skeleton = (CFComponentSkeleton) load(pageContext, proxy).newInstance();
        // The instance comes from the no-argument constructor, so the proxy and page context are
        // set afterwards. Calls on the skeleton then reach this proxy in this request's context.
        skeleton.__setTemplateProxy(proxy);
        skeleton.__setPageContext(pageContext);
        return skeleton;
    }

    private static Class<?> load(NeoPageContext pageContext, TemplateProxy proxy) throws ClassNotFoundException {
        String outputdir = (String) pageContext.getServletContext().getAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir");
        // The class is named by the component's "name" metadata entry, not by requestPath.
        String name = (String) ((AttributeCollection) proxy.getMetadata()).get("name");
        return new RestSkeletonClassLoader(outputdir, pageContext).loadClass(name);
    }
}
