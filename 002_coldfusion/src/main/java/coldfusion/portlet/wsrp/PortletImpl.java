/*
 * Describes one offered portlet, with a config created the first time it is asked for. The
 * constructor sets every field, and the getters return them as given, so the init parameter map
 * and the locale array are shared with the code that built them.
 */
package coldfusion.portlet.wsrp;

import coldfusion.portlet.wsrp.jsr286.WSRPPortletConfig;

import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletConfig;

import org.apache.wsrp4j.commons.producer.provider.interfaces.Portlet;
import org.apache.wsrp4j.commons.producer.util.ServletAccess;

/**
 * A portlet the producer offers (from WEB-INF/cf-wsrp-portlet.xml): its handle, its name, the
 * component that implements it (portletClass, a dotted component name), init parameters and
 * supported locales. Its config is made on first use, over the web application's context.
 */
public class PortletImpl implements Portlet {
    private String portletHandle;
    private String portletName;
    private String portletClass;
    private Map initParams;
    private Locale[] supportedLocale;
    /**
     * Null until getPortletConfig first runs; after that the same WSRPPortletConfig is always
     * returned.
     */
    private PortletConfig portletConfig;

    public PortletImpl(String portletHandle, String portletName, String portletClass, Map initParams,
            Locale[] supportedLocale) {
        this.portletHandle = portletHandle;
        this.portletName = portletName;
        this.portletClass = portletClass;
        this.initParams = initParams;
        this.supportedLocale = supportedLocale;
    }

    public String getPortletHandle() {
        return portletHandle;
    }

    public String getPortletName() {
        return portletName;
    }

    public String getPortletClass() {
        return portletClass;
    }

    public Map getInitParams() {
        return initParams;
    }

    public Locale[] getSupportedLocale() {
        return supportedLocale;
    }

    /**
     * Synchronized so that concurrent first calls build only one config. The servlet context is
     * read from ServletAccess at that moment, so it must be available by the first call.
     */
    public synchronized PortletConfig getPortletConfig() {
        if (portletConfig == null) {
            portletConfig = new WSRPPortletConfig(this, ServletAccess.getServletContext());
        }
        return portletConfig;
    }
}
