/*
 * Returns a component instance through TemplateProxyFactory.
 */
package coldfusion.cfc;

import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

/** Makes the instances of components that CreateObject, new and the remoting gateways ask for. */
public class ComponentProxyFactory {
    /**
     * A new instance of the named component, looked for also under the page's cfimport paths.
     * The last argument (the file, when the caller has it) is tried first.
     */
    public static Invokable getProxy(String name, NeoPageContext pageContext, String importList, java.io.File file)
            throws Throwable {
        // When a file is given, the name and the import list are ignored.
        if (file != null) return TemplateProxyFactory.resolveFile(pageContext, file);
        // Resolution by name also searches the page's cfimport paths from importList.
        return TemplateProxyFactory.resolveName(name, pageContext, importList);
    }
}
