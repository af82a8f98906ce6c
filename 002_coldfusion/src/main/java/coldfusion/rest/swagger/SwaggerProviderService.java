/*
 * Serves stored Swagger JSON under /api-docs from the map kept in the servlet context attribute
 * "cfrestservices". Both methods take the first segment of the path info as the application name
 * and resolve its map through lookup, falling back to the "DefaultApplication" entry. Both return
 * 204 No Content when the attribute or a map is missing.
 */
package coldfusion.rest.swagger;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path("/api-docs")
public class SwaggerProviderService {

    @GET
    @Path("/{param:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAPIListingDoc(@PathParam("param") String param, @Context HttpServletRequest request) {
        // For path info "/app/api-docs", split gives ["", "app", ...], so index 1 is "app".
        String path = request.getPathInfo().split("/")[1];
        Map restServicesMap = (Map) context.getAttribute("cfrestservices");
        Map map = null;
        String hostUrl = "";

        if (request != null) {
            hostUrl = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getServletPath()) + request.getServletPath().length());
        }

        if (restServicesMap != null) {
            map = lookup(restServicesMap, request, path);

            if (map != null) {
                // Only an application-specific map gets the name appended, so the default
                // application's base path stays at the servlet URL.
                hostUrl = hostUrl + "/" + path;
            } else {
                map = (Map) restServicesMap.get("DefaultApplication");
            }

            if (map != null) {
                // Documents are keyed by "/" plus the captured path. A literal "$" basePath inside
                // the stored JSON is replaced by the computed URL.
                String apiListingDoc = map.get("/" + param).toString().replace("\"basePath\":\"$\"", "\"basePath\":\"" + hostUrl + "\"");

                return Response.status(200).entity(apiListingDoc).build();
            }
        }

        return Response.noContent().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceListingDoc(@Context HttpServletRequest request) {

        String path = request.getPathInfo().split("/")[1];
        Map restServicesMap = (Map) context.getAttribute("cfrestservices");
        Map map = null;

        if (restServicesMap != null)     {
            map = lookup(restServicesMap, request, path);

            if (map == null) {
                map = (Map) restServicesMap.get("DefaultApplication");
            }
            if (map != null) {
                return Response.status(200).entity(map.get("api-docs").toString()).build();
            }
        }

        return Response.noContent().build();
    }

    /**
     * An application registered with its host is stored under the host and name, as the servlet
     * looks its container up ("127.0.0.1:8500app"); one registered without a host under the name.
     */
    private static Map lookup(Map restServicesMap, HttpServletRequest request, String path) {
        String url = request.getRequestURL().toString();
        String host = url.substring(url.indexOf("//") + 2);
        Map map = (Map) restServicesMap.get(host.substring(0, host.indexOf("/")) + path);
        return map != null ? map : (Map) restServicesMap.get(path);
    }

    /**
     * Injected by JAX-RS. It supplies the attribute both methods read.
     */
    @Context ServletContext context;

}
