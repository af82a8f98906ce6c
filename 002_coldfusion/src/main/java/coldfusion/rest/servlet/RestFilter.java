/*
 * Makes the request's FusionContext current, derives the host and REST application name from the
 * request URL, records the name on the context and hands both to the CFRestServlet. The previous
 * current context is restored in a finally block, even when the servlet throws.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.server.ServiceFactory;

import javax.servlet.http.HttpServletRequest;

public class RestFilter extends FusionFilter {

    private CFRestServlet cfRestServlet;

    public RestFilter(FusionFilter next) {
        super(next);
    }

    /**
     * Chains to a null next filter, so this filter ends the chain and only forwards to the
     * servlet.
     */
    public RestFilter(CFRestServlet cfRestServlet) {
        this((FusionFilter) null);
        this.cfRestServlet = cfRestServlet;
    }

    @Override
    public void invoke(FusionContext context) throws Throwable {        
        // setCurrent returns the context it replaces, which the finally block puts back.
        FusionContext oldContext = FusionContext.setCurrent(context);
        try {
            String[] hostAppNamePair = getHostAndApplicationNameFromURL(context.getRequest());
            context.setRestServiceName(hostAppNamePair[1]);
            cfRestServlet.invoke(hostAppNamePair[0], hostAppNamePair[1], context.getRequest(), context.getResponse());
        } finally {
            FusionContext.setCurrent(oldContext);
        }
    }
    
    private String[] getHostAndApplicationNameFromURL(HttpServletRequest request) {
        StringBuffer requestURI = request.getRequestURL();
        String host = "";
        int pathAfterProtocolIndex = requestURI.indexOf( "//" );
        String restPath;
        if( pathAfterProtocolIndex != -1 ) {
            String pathAfterProtocol = requestURI.substring( pathAfterProtocolIndex + 2 );
            host = pathAfterProtocol.substring( 0, pathAfterProtocol.indexOf( "/" ) );
            String pathAfterDomain = pathAfterProtocol.substring( pathAfterProtocol.indexOf( "/" ) + 1 );
            restPath = pathAfterDomain;
        } else {
            restPath = requestURI.substring( 1 );
        }
        //We need to remove context path and servlet part, to identify host and application
        if( 0 != request.getContextPath().length() ) {
            restPath = restPath.substring( request.getContextPath().length() );
        }
        if( 0 != request.getServletPath().length() ) {
            restPath = restPath.substring( request.getServletPath().length() );
        }
        // With discovery allowed, the listing path maps to a reserved name. Any other restPath
        // without a slash maps to the default name.
        if( ServiceFactory.getRuntimeService().isAllowRestDiscovery() && restPath.equals( "_api_listing" )) {
            return new String[]{host,"_cf__default_apim_"};
        } else if( restPath.indexOf( "/" ) == -1 ) {
            return new String[]{ host, "_cf__default_" };
        }
        String applicationName = restPath.substring( 0, restPath.indexOf( "/" ) );
        return new String[]{ host, applicationName };
    }

}
