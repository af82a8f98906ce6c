package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.wsrp.PortletImpl;
import coldfusion.portlet.wsrp.util.ArrayEnumeration;
import coldfusion.portlet.wsrp.util.EmptyEnumeration;
import coldfusion.portlet.wsrp.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletContext;

public class WSRPPortletConfig implements PortletConfig {
    private PortletImpl portlet;
    private WSRPPortletContext portletContext;

    public WSRPPortletConfig(PortletImpl portlet, ServletContext servletContext) {
        this.portlet = portlet;
        this.portletContext = new WSRPPortletContext(servletContext);
    }
    
    public Map getContainerRuntimeOptions() {
    	return new HashMap();
    }
    
    public String getDefaultNamespace() {
        return "";
    }
    
    public String getInitParameter(String name) {
        if (portlet.getInitParams() != null) {
            return (String)portlet.getInitParams().get(name);
        }
        return null;
    }
    
    public Enumeration getInitParameterNames() {
        if (portlet.getInitParams() == null) {
            return new EmptyEnumeration();
        }
        return new IteratorEnumeration(portlet.getInitParams().keySet().iterator());
    }
    
    public PortletContext getPortletContext() {
        return portletContext;
    }
    
    public String getPortletName() {
        return portlet.getPortletName();
    }
    
    public Enumeration getProcessingEventQNames() {
        return new EmptyEnumeration();
    }
    
    public Enumeration getPublicRenderParameterNames() {
        return new EmptyEnumeration();
    }
    
    public Enumeration getPublishingEventQNames() {
        return new EmptyEnumeration();
    }
    
    public ResourceBundle getResourceBundle(Locale locale) {
        return null;
    }
    
    public Enumeration getSupportedLocales() {
        return new ArrayEnumeration(portlet.getSupportedLocale());
    }
}
