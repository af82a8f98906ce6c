/*
 * Terminal filter, built without a next link, that runs the request's page unless the context
 * flags the template as missing. The static include loads the compiled page class for the path,
 * then initializes it with the page context and parent tag, registers its functions and invokes
 * it, in that order.
 */
package coldfusion.filter;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.TemplateClassLoader;

/**
 * The innermost filter: runs the requested page in the request's page context and VARIABLES
 * scope.
 */
public class CfincludeFilter extends FusionFilter {
    public CfincludeFilter() {
        super(null);
    }

    public void invoke(FusionContext context) throws Throwable {
        if (context.isMissingTemplate()) return;
        include(context, context.getPagePath());
    }

    /** Runs the template at path (a file) under the request's root tag. */
    static void include(FusionContext context, String path) throws Throwable {
        CfJspPage page = TemplateClassLoader.newInstance(context.getServletContext(), path,
                context.pageContext.getVariableScope(), null);
        page.initialize(context.pageContext, context.parentTag);
        page.registerUDFs();
        page.invoke(context);
    }
}
