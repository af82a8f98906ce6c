/*
 * Builds Swagger 1.2 documentation for a REST application from CFC metadata.
 * generateApiDeclaration makes one declaration per component, with an API entry for the component
 * path and one operation per remote function that has an HTTP method. createResourceListing then
 * serialises every declaration, plus a listing of their paths, to JSON strings and stores them per
 * application in a ServletContext map.
 */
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
import java.util.Arrays;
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

    /**
     * These function names act as the HTTP method when neither the function nor the component sets
     * one. They are compared upper-cased.
     */
    private static final List<String> VERBS = Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS");

    public ApiDeclaration generateApiDeclaration(TemplateProxy proxy, SwaggerFactory factory, AppNameRootPair pair, NeoPageContext pageContext) {
        Map metadata = (Map) proxy.getMetadata();
        Object restPath = metadata.get(Key.getInstance("restPath"));
        if (restPath == null) {
            restPath = pageContext.getAttribute("_restpath_");
        }
        // The path comes from the component's restPath metadata, then the page's "_restpath_"
        // attribute, then the component name. "users" and "/users" both become "/users", and a
        // component Users with neither gives "/Users".
        String resourcePath = restPath == null ? "/" + proxy.getName() : restPath.toString().trim();
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        ApiDeclaration declaration = factory.createApiDeclaration("$", resourcePath);
        // The component path is registered even when no function becomes an operation, so it still
        // appears in the listing.
        declaration.addApi(resourcePath);
        Object functions = metadata.get("FUNCTIONS");
        if (functions instanceof Object[]) {
            for (Object function : (Object[]) functions) {
                if (function instanceof Map) {
                    addOperation(declaration, resourcePath, metadata, (Map) function);
                }
            }
        }
        return declaration;
    }

    /**
     * A remote function is an operation of the API at its restpath, under its HTTP method (the
     * function's, else the component's, else the verb the function is named after, as the
     * resource class takes it); a function with none is no operation.
     */
    private void addOperation(ApiDeclaration declaration, String resourcePath, Map component, Map function) {
        String name = String.valueOf(function.get("NAME"));
        Object method = function.get("HTTPMETHOD");
        if (method == null) {
            method = component.get("HTTPMETHOD");
        }
        // For example, a remote function named get with no HTTPMETHOD anywhere becomes a GET
        // operation. One named list with none is skipped.
        if (method == null && VERBS.contains(name.toUpperCase())) {
            method = name;
        }
        if (method == null || !"remote".equalsIgnoreCase(String.valueOf(function.get("ACCESS")))) {
            return;
        }
        String path = resourcePath;
        Object restPath = function.get("RESTPATH");
        if (restPath != null && restPath.toString().trim().length() > 0) {
            String sub = restPath.toString().trim();
            // Trailing slashes of the component path are dropped before joining, so "/users/" with
            // restpath "{id}" gives "/users/{id}".
            path = resourcePath.replaceAll("/+$", "") + (sub.startsWith("/") ? sub : "/" + sub);
        }
        List<Object> parameters = new ArrayList<Object>();
        Object params = function.get("PARAMETERS");
        if (params instanceof Object[]) {
            for (Object p : (Object[]) params) {
                Map param = (Map) p;
                Object source = param.get("RESTARGSOURCE");
                Object argName = param.get("RESTARGNAME");
                Map<String, Object> parameter = new LinkedHashMap<String, Object>();
                // RESTARGNAME, when set, is the name clients use; otherwise the argument name is
                // used.
                parameter.put("name", argName != null ? argName : param.get("NAME"));
                // With no RESTARGSOURCE the argument comes from the body. A value such as " Query
                // " becomes "query".
                parameter.put("paramType", source == null ? "body" : source.toString().trim().toLowerCase());
                parameter.put("type", param.get("TYPE") == null ? "any" : param.get("TYPE"));
                // Only a REQUIRED value reading "true" in any case counts as required; a missing
                // value or "yes" gives false.
                parameter.put("required", Boolean.valueOf("true".equalsIgnoreCase(String.valueOf(param.get("REQUIRED")))));
                parameters.add(parameter);
            }
        }
        Map<String, Object> operation = new LinkedHashMap<String, Object>();
        operation.put("method", method.toString().trim().toUpperCase());
        operation.put("nickname", name);
        operation.put("type", function.get("RETURNTYPE") == null ? "any" : function.get("RETURNTYPE"));
        operation.put("parameters", parameters);
        for (String list : new String[] { "produces", "consumes" }) {
            Object value = function.get(list);
            if (value != null) {
                // Comma lists are split with the surrounding blanks removed, so "application/json
                // , text/xml" gives two entries.
                operation.put(list, Arrays.asList(value.toString().trim().split("\\s*,\\s*")));
            }
        }
        // The operation goes into the collection addApi gives for this path. createResourceListing
        // reads it back through the same call.
        declaration.addApi(path).add(operation);
    }

    public void createResourceListing(ServletContext serv, SwaggerFactory factory, AppNameRootPair pair, List<ApiDeclaration> apiDeclerations) {
        Map<String, Object> docs = new HashMap<String, Object>();
        List<Object> listingApis = new ArrayList<Object>();
        for (ApiDeclaration declaration : apiDeclerations) {
            List<Object> apis = new ArrayList<Object>();
            for (String path : declaration.getApis()) {
                Map<String, Object> api = new LinkedHashMap<String, Object>();
                api.put("path", path);
                api.put("operations", declaration.addApi(path));
                apis.add(api);
            }
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("swaggerVersion", "1.2");
            json.put("basePath", declaration.getBasePath());
            json.put("resourcePath", declaration.getResourcePath());
            json.put("apis", apis);
            // Each declaration is stored as a JSON string under its resource path, beside the
            // "api-docs" listing.
            docs.put(declaration.getResourcePath(), JSONUtils.serializeJSON(json));

            Map<String, Object> listed = new LinkedHashMap<String, Object>();
            listed.put("path", declaration.getResourcePath());
            listingApis.add(listed);
        }
        Map<String, Object> listing = new LinkedHashMap<String, Object>();
        listing.put("swaggerVersion", "1.2");
        listing.put("apis", listingApis);
        docs.put("api-docs", JSONUtils.serializeJSON(listing));

        // Locking the ServletContext makes concurrent registrations share one map instead of each
        // creating its own. An application's entry is replaced whole on each call.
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
