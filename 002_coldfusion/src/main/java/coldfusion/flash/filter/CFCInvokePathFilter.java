/*
 * Resolves a component's page path to a real file before the rest of the filter chain runs,
 * caching results in a static map shared by all requests. It then sets the CFC path and the
 * application scope for the call, and clears the CFC path afterwards.
 */
package coldfusion.flash.filter;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CFCInvokePathFilter extends FusionFilter {

    private static ConcurrentMap pathCache = new ConcurrentHashMap();

    public CFCInvokePathFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws java.lang.Throwable {

        // The key is the page path followed by the server name, so each host caches its own
        // resolution.
        String key = context.getPagePath();
        String serverName = context.getRequest().getServerName();
        if (serverName!=null)
            key += serverName;
        String pagePath = (String)pathCache.get(key);

        if (pagePath != null)
        {
            context.setPagePath(pagePath);
        }
        else
        {
            File cfc = coldfusion.runtime.TemplateProxyFactory.getResolvedFile(context.getPagePath(), context.pageContext);
            // An unresolved path is left as is and not cached, so it is looked up again on the
            // next request.
            if (cfc != null)
            {
                pathCache.put(key, cfc.getPath());
                context.setPagePath(cfc.getPath());
            }
        }

        try {
            context.setCfcPath(context.getPagePath());
            // the component's Application.cfc connects its application, as a page's does
            coldfusion.filter.PathFilter.resolveApplicationScope(context, context.getPagePath());
            next.invoke(context);
        } finally {
            context.setCfcPath(null);
        }
    }
}
