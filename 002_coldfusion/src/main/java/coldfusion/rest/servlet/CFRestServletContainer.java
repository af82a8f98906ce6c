/*
 * Wraps Jersey's ServletContainer so one REST application's resources can be served from requests
 * that CFRestServlet dispatches. The factory builds the CFResourceConfig over the given
 * directories, and the container is initialised with the stored ServletConfig. service derives
 * Jersey's base URI from each request, so resource paths are matched relative to the application's
 * segment.
 */
package coldfusion.rest.servlet;

import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.scanning.CFResourceConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The REST engine of one REST application: a Jersey container over the resources that
 * CFResourceConfig finds in the application's folders. Its requests come from CFRestServlet, with
 * the application's name as the first segment after the servlet path, or without it when the
 * application is the default one of the host.
 */
public class CFRestServletContainer extends ServletContainer {
    private static final long serialVersionUID = 1L;

    private final String appName;
    private final ServletConfig config;

    private CFRestServletContainer(CFResourceConfig resourceConfig, String appName, ServletConfig config) {
        super(resourceConfig);
        this.appName = appName;
        this.config = config;
    }

    public static CFRestServletContainer getServletContainer(String appName, File[] restDirectories, ServletConfig config,
            Boolean skipCFCOnError, AppNameRootPair pair) {
        // A null skipCFCOnError counts as false.
        boolean skip = skipCFCOnError != null && skipCFCOnError.booleanValue();
        CFResourceConfig resourceConfig = new CFResourceConfig(restDirectories, config.getServletContext(), skip, pair);
        return new CFRestServletContainer(resourceConfig, appName, config);
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Starts the container with the configuration of CFRestServlet.
     */
    public void init() throws ServletException {
        // The container is created directly rather than by the servlet engine. On first start it
        // therefore has no config and is given the one saved at construction.
        if (getServletConfig() == null) {
            init(config);
        } else {
            super.init();
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service(request, response, false);
    }

    /**
     * Serves a request whose resource path starts after the application's name, or right after the
     * servlet path when hostOnly (the host's default application).
     */
    public void service(HttpServletRequest request, HttpServletResponse response, boolean hostOnly)
            throws ServletException, IOException {
        String url = request.getRequestURL().toString();
        String path = request.getRequestURI();
        // The origin is the scheme, host and port, that is, the URL minus its path.
        String origin = url.substring(0, url.length() - path.length());
        int servletEnd = request.getContextPath().length() + request.getServletPath().length();
        String base = path.substring(0, Math.min(servletEnd, path.length()));
        if (!hostOnly) {
            // Take context path "", servlet path "/rest" and URI "/rest/api/users/5". The base
            // starts as "/rest" and rest is "/api/users/5". Its next slash is at index 4, so the
            // base becomes "/rest/api" and Jersey matches "users/5". With hostOnly the base stays
            // "/rest".
            String rest = path.substring(base.length());
            int end = rest.indexOf('/', 1);
            base += end < 0 ? rest : rest.substring(0, end);
        }
        String query = request.getQueryString();
        URI baseUri = URI.create(origin + base + "/");
        // The request URI keeps the query string so that Jersey can read query parameters from it.
        URI requestUri = URI.create(url + (query == null ? "" : "?" + query));
        service(baseUri, requestUri, request, response);
    }
}
