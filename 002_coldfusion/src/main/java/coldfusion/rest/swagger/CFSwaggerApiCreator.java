package coldfusion.rest.swagger;

import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.RestAppAdapter;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.Key;

import com.smartbear.swagger4j.ApiDeclaration;
import com.smartbear.swagger4j.SwaggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Builds the REST documentation of an application: one API declaration a REST CFC, and the
 * resource listing that SwaggerProviderService and CFRestServlet serve from the "cfrestservices"
 * ServletContext attribute. Declarations carry the "$" base path placeholder, which the readers
 * replace with the real base path.
 */
public class CFSwaggerApiCreator {

    public ApiDeclaration generateApiDeclaration(TemplateProxy proxy, SwaggerFactory factory, AppNameRootPair pair, NeoPageContext pageContext) {
        Map metadata = (Map) proxy.getMetadata();
        Object restPath = metadata.get(Key.getInstance("restPath"));
        if (restPath == null) {
            restPath = pageContext.getAttribute("_restpath_");
        }
        String resourcePath = restPath == null ? "/" + proxy.getName() : restPath.toString().trim();
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        ApiDeclaration declaration = factory.createApiDeclaration("$", resourcePath);
        declaration.addApi(resourcePath);
        return declaration;
    }

    public void createResourceListing(ServletContext serv, SwaggerFactory factory, AppNameRootPair pair, List<ApiDeclaration> apiDeclerations) {
        Map<String, Object> docs = new HashMap<String, Object>();
        List<Object> listingApis = new ArrayList<Object>();
        for (ApiDeclaration declaration : apiDeclerations) {
            List<Object> apis = new ArrayList<Object>();
            for (String path : declaration.getApis()) {
                Map<String, Object> api = new LinkedHashMap<String, Object>();
                api.put("path", path);
                apis.add(api);
            }
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("swaggerVersion", "1.2");
            json.put("basePath", declaration.getBasePath());
            json.put("resourcePath", declaration.getResourcePath());
            json.put("apis", apis);
            docs.put(declaration.getResourcePath(), JSONUtils.serializeJSON(json));

            Map<String, Object> listed = new LinkedHashMap<String, Object>();
            listed.put("path", declaration.getResourcePath());
            listingApis.add(listed);
        }
        Map<String, Object> listing = new LinkedHashMap<String, Object>();
        listing.put("swaggerVersion", "1.2");
        listing.put("apis", listingApis);
        docs.put("api-docs", JSONUtils.serializeJSON(listing));

        synchronized (serv) {
            Map<String, Map> restServices = (Map<String, Map>) serv.getAttribute("cfrestservices");
            if (restServices == null) {
                restServices = new HashMap<String, Map>();
                serv.setAttribute("cfrestservices", restServices);
            }
            restServices.put(pair.isDefaultApplication() ? "DefaultApplication" : RestAppAdapter.getAppKey(pair), docs);
        }
    }
}
