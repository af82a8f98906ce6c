/*
 * Passes every ServletConfig call straight to the container's config and adds nothing of its own.
 */
package coldfusion.runtime;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/** The servlet configuration that the server's servlets keep, delegating to the container's. */
public class ServletConfigWrapper implements ServletConfig {
    /**
     * Set once by the constructor and never replaced. All four methods read it.
     */
    private final ServletConfig config;

    public ServletConfigWrapper(ServletConfig config) {
        this.config = config;
    }

    public String getServletName() {
        return config.getServletName();
    }

    public ServletContext getServletContext() {
        return config.getServletContext();
    }

    public String getInitParameter(String name) {
        return config.getInitParameter(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return config.getInitParameterNames();
    }
}
