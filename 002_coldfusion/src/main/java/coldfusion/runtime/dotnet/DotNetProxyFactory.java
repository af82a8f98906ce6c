/*
 * Creates .NET-backed objects for CreateObject. getProxy registers each distinct protocol, host
 * and port with the bridge once, points the current thread at it and fetches the generated proxy
 * class from the registry. It then loads every proxy class the class's members need and either
 * instantiates the class or wraps it in a JavaProxy. The method is synchronized, so the servers
 * set and the bridge's server choice change for one caller at a time.
 */
package coldfusion.runtime.dotnet;

import coldfusion.runtime.java.JavaProxy;

import com.jalvivik.jnbcore.DotNetClassRegistry;
import com.jalvivik.jnbcore.DotNetSide;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The objects of CreateObject(".NET", class, assembly, server, port): the Java/.NET bridge makes
 * the class's proxy at run time from the .NET side's metadata, on the .NET side at server
 * (localhost when none is given) and port (neo-dotnet.xml "port" when none is given). A class
 * with a constructor without arguments comes back as an instance, any other as a proxy of the
 * class.
 */
public final class DotNetProxyFactory {

    /** The servers ("protocol://host:port") already known to the bridge. */
    private static final Set<String> servers = new HashSet<String>();

    private DotNetProxyFactory() {
    }

    public static synchronized Object getProxy(String className, Map props) throws Throwable {
        String host = (String) props.get("server");
        if (host == null || host.length() == 0) {
            host = "localhost";
        }
        String protocol = (String) props.get("protocol");
        String port = (String) props.get("port");
        String server = protocol + "://" + host + ":" + port;
        // A server is added to the bridge only the first time its key is seen, and later calls
        // reuse that registration.
        if (!servers.contains(server)) {
            Properties p = new Properties();
            p.setProperty("dotNetSide.serverType", protocol);
            p.setProperty("dotNetSide.host", host);
            p.setProperty("dotNetSide.port", port);
            DotNetSide.addServer(server, p);
            servers.add(server);
        }
        // The server holds for this request's thread only.
        DotNetSide.setServer(server, false);

        Class c = DotNetClassRegistry.getClass(className);
        if (c == null) {
            throw new ClassNotFoundException(className);
        }
        // The proxies of the types its members name must be there before the class is reflected on.
        while (true) {
            try {
                // Reflecting on the members throws NoClassDefFoundError while a type they name has
                // no loaded proxy.
                c.getMethods();
                break;
            } catch (NoClassDefFoundError missing) {
                // The missing type's name arrives in slash form, so "A/B" is asked for as "A.B"; a
                // registry miss rethrows the original error, and a hit loops to try again.
                if (DotNetClassRegistry.getClass(missing.getMessage().replace('/', '.')) == null) {
                    throw missing;
                }
            }
        }
        try {
            // Only a public constructor without arguments counts; a class without one comes back
            // as a JavaProxy over the class itself.
            return c.getConstructor().newInstance();
        } catch (NoSuchMethodException noDefaultConstructor) {
            return new JavaProxy(c);
        } catch (InvocationTargetException e) {
            // the constructor's own error (the .NET side not reached, or its exception)
            throw e.getCause();
        }
    }
}
