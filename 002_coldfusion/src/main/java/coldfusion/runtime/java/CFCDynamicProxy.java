/*
 * Makes a CFC instance usable as an implementation of Java interfaces. createDynamicProxy loads
 * each interface name through the application's class loader, falling back to this class's loader,
 * and builds a java.lang.reflect.Proxy backed by this handler. invoke forwards every interface
 * call by method name to the TemplateProxy and casts the result to the declared return type.
 * Object methods the CFC does not define fall back to reflection on the TemplateProxy itself.
 */
package coldfusion.runtime.java;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CFCDynamicProxy implements InvocationHandler {
    private TemplateProxy cfc;
    /**
     * Public methods of Object, used in invoke to tell equals/hashCode/toString calls apart from
     * interface methods.
     */
    private static HashSet<Method> objectMethods;
    static {
        objectMethods = new HashSet<Method>();
        Method[] methods = Object.class.getMethods();
        for (Method method : methods) {
            objectMethods.add(method);
        }
    }

    private CFCDynamicProxy(TemplateProxy cfc) {
        this.cfc = cfc;
    }

    /**
     * Resolves the CFC by name first, then wraps that instance the same way as the overload below.
     */
    public static Object createDynamicProxy(String cfcName, List<String> interfaces, NeoPageContext pageContext, String importList)
            throws Throwable {
        TemplateProxy cfcInstance = (TemplateProxy)ComponentProxyFactory.getProxy(cfcName, pageContext, importList, null);
        return createDynamicProxy(cfcInstance, interfaces, pageContext, importList);
    }

    public static Object createDynamicProxy(TemplateProxy cfcInstance, List<String> interfaces, NeoPageContext pageContext,
            String importList) throws Throwable {
        CFCDynamicProxy proxy = new CFCDynamicProxy(cfcInstance);
        return Proxy.newProxyInstance(getClassLoader(), getInterfaces(interfaces), proxy);
    }

    /**
     * Reads the current FusionContext's application name, so a FusionContext must exist when a
     * proxy is created.
     */
    private static ClassLoader getClassLoader() {
        ApplicationScope app = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
        ClassLoader classLoader = null;
        if (app != null) {
            classLoader = JavaProxyFactory.getAppClassLoader(app);

        }
        if (classLoader == null) {
            classLoader = CFCDynamicProxy.class.getClassLoader();

        }

        return classLoader;
    }

    private static Class<?>[] getInterfaces(List<String> interfaces) {
        Class<?>[] classes = new Class[interfaces.size()];
        Iterator<String> i = interfaces.iterator();
        int j = 0;
        // Same loader as the one passed to Proxy.newProxyInstance, so the interfaces are visible
        // to the proxy's loader.
        ClassLoader classLoader = getClassLoader();
        while (i.hasNext()) {
            String interfaceStr = null;
            Class targetCls;
            try {
                interfaceStr = i.next();
                // A missing interface aborts creation with InterfaceNotResolvedException carrying
                // the name that failed.
                targetCls = classLoader.loadClass(interfaceStr);
            } catch (ClassNotFoundException e) {
                throw new InterfaceNotResolvedException(interfaceStr, e);
            }
            classes[j] = targetCls;
            j++;
        }
        return classes;
    }

    public static class InterfaceNotResolvedException extends NeoException {
        public String interfaceName;

        public InterfaceNotResolvedException(String interfaceName, Throwable e) {
            super(e);
            this.interfaceName = interfaceName;
        }
    }

    public static class InterfaceOverloadMethodsException extends NeoException {
        public String interfaceName;

        public InterfaceOverloadMethodsException(String interfaceName) {
            this.interfaceName = interfaceName;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        FusionContext fusionContext = FusionContext.getCurrent();
        // Sets up a context when none is bound, so the FusionContext.getCurrent() call below has a
        // page context to pass on.
        if (fusionContext == null) {
            ColdFusionPropertyProxy.setUpFusionContext(cfc.getCfcFullyQualifiedName(), true, false);
        }
        // Proxy passes null for methods without parameters; the CFC call always gets an array.
        if (args == null) {
            args = new Object[0];
        }
        Object result = null;
        try {
            result = cfc.invoke(method.getName(), args, FusionContext.getCurrent().pageContext);
        } catch (TemplateProxy.InvalidMethodNameException e) {
            // Only java.lang.Object's methods fall back to the TemplateProxy object; any other
            // unknown name rethrows.
            if (objectMethods.contains(method)) {
                result = method.invoke(cfc, args);
            } else {
                throw e;
            }
        }
        // A null result is returned uncast.
        if (result != null) {
            result = Cast._cast(result, method.getReturnType());
        }

        return result;
    }
}
