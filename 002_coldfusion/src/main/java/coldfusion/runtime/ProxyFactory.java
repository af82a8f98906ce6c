/*
 * Dispatches on the normalized type to one factory per kind of object, passing name and the props
 * entries that kind reads. Only the JAVA branch does its own work, choosing a class loader before
 * it loads the class.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.java.JavaProxyFactory;
import coldfusion.server.ServiceFactory;
import java.util.Locale;
import java.util.Map;

/**
 * The objects of CreateObject(type, name, ...): a Java class (JAVA, looked for first in the
 * application's this.javaSettings load paths, as a proxy that makes the instance when init is
 * called), a component (COMPONENT), a web service (WEBSERVICE, name is the WSDL) and a COM object
 * (COM) and a .NET class (DOTNET or .NET, through the Java/.NET bridge). props holds the page
 * context, the import list and the settings of the type. There is no object broker for CORBA
 * objects in this server.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    public static Object getProxy(String type, String name, Map props) throws Throwable {
        // Locale.ROOT keeps upper-casing the same under every default locale, so ' java ' and
        // 'Java' both match JAVA.
        String t = type.trim().toUpperCase(Locale.ROOT);
        switch (t) {
            case "JAVA": {
                FusionContext fc = FusionContext.getCurrent();
                ApplicationScope app = fc == null ? null : ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
                // Loader order: the application's loader from its javaSettings, then the thread's
                // context loader, then this class's own loader.
                ClassLoader loader = app == null ? null : JavaProxyFactory.getAppClassLoader(app);
                if (loader == null) loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = ProxyFactory.class.getClassLoader();
                // initialize false loads the class without running its static initializer yet.
                return new JavaProxy(Class.forName(name.trim(), false, loader));
            }
            case "COMPONENT":
                return ComponentProxyFactory.getProxy(name, (NeoPageContext) props.get("pageContext"), (String) props.get("importList"), null);
            case "WEBSERVICE":
                return ServiceFactory.getXmlRpcService().getWebServiceProxy(name, props);
            case "DOTNET":
            case ".NET":
                return coldfusion.runtime.dotnet.DotNetProxyFactory.getProxy(name.trim(), props);
            case "COM":
                // COM reads the context, server and action entries of props.
                return new ComProxy(name, (String) props.get("context"), (String) props.get("server"), null, null, null,
                        (String) props.get("action"), null);
            default:
                // Any other type, CORBA among them, ends here, and the message carries the type as
                // passed, untrimmed.
                throw new UnknownObjectTypeException(type);
        }
    }
}
