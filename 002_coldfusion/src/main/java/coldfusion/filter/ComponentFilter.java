/*
 * Terminal filter for a direct CFC request: it resolves the component from the servlet path, takes
 * the method from the URL scope or else the FORM scope, and collects arguments through
 * FilterUtils. It then invokes the method on the proxy and hands the result, with its metadata, to
 * FilterUtils for printing. The method name and return value are left on the context for later
 * filters.
 */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.Utils;

import java.util.Map;

/**
 * The innermost filter of a CFC request (/a/b.cfc?method=f&arg=…): creates the component, calls
 * the method named by the URL or FORM "method" field with the request's arguments, and writes the
 * result in the requested return format. The request is a remoting one, so only remote functions
 * can be called.
 */
public class ComponentFilter extends FusionFilter {

    public ComponentFilter() {
    }

    public void invoke(FusionContext context) throws Throwable {
        NeoPageContext pageContext = context.pageContext;
        String method = (String) pageContext.findAttribute("url.method");
        // URL wins over FORM: with ?method=a in the URL and method=b posted, a is called.
        if (method == null)
            method = (String) pageContext.findAttribute("form.method");
        TemplateProxy proxy = TemplateProxyFactory.resolvePath(Utils.getServletPath(context.getRequest()), pageContext);
        // without a method the component is only created
        if (method == null)
            return;
        context.methodCalledName = method;
        Object meta = proxy.getMethodMetaData(method);
        Map args = FilterUtils.GetArgumentCollection(context);
        Object ret = proxy.invoke(method, null, args, proxy.page, context);
        context.returnValue = ret;
        // Metadata that is not a Map is passed on as null.
        FilterUtils.printReturnValue(ret, pageContext, context, proxy, method, meta instanceof Map ? (Map) meta : null);
    }
}
