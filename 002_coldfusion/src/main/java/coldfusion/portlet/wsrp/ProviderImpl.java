/*
 * Exposes three producer services, each fetched on every call: the context from ServletAccess, and
 * the invoker and the pool from the getInstance methods of PortletInvokerImpl and PortletPoolImpl,
 * given this provider.
 */
package coldfusion.portlet.wsrp;

import javax.servlet.ServletContext;

import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletInvoker;
import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletPool;
import org.apache.wsrp4j.commons.producer.util.ServletAccess;

/**
 * The producer's provider: the web application's context, the invoker that runs portlets and
 * the pool of portlets it offers (read and initialized on first use).
 */
public class ProviderImpl {

    public ServletContext getServletContext() {
        return ServletAccess.getServletContext();
    }

    public PortletInvoker getPortletInvoker() {
        return PortletInvokerImpl.getInstance(this);
    }

    public PortletPool getPortletPool() {
        return PortletPoolImpl.getInstance(this);
    }
}
