package org.apache.wsrp4j.commons.producer.util;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for WSRP4J (not served by Maven Central): the servlet request that carries the
 * running WSRP call and the web application's context, set by the producer's endpoint (the
 * host) for the calling thread.
 */
public class ServletAccess {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
    private static volatile ServletContext context;

    public static void setServletRequest(HttpServletRequest req) {
        request.set(req);
    }

    public static HttpServletRequest getServletRequest() {
        return request.get();
    }

    public static void setServletContext(ServletContext servletContext) {
        context = servletContext;
    }

    public static ServletContext getServletContext() {
        return context;
    }
}
