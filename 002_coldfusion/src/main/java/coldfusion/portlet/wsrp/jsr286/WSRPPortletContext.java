package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.wsrp.util.EmptyEnumeration;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

public class WSRPPortletContext implements PortletContext {
    private ServletContext servletContext; 
    
    public WSRPPortletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
    
    public Object getAttribute(String name) {
        return servletContext.getAttribute(name);
    }
    
    public Enumeration getAttributeNames() {
        return servletContext.getAttributeNames();
    }
    
    public Enumeration getContainerRuntimeOptions() {
    	return new EmptyEnumeration();
    }
    
    public String getInitParameter(String name) {
        return servletContext.getInitParameter(name);
    }
    
    public Enumeration getInitParameterNames() {
        return servletContext.getInitParameterNames();
    }
    
    public int getMajorVersion() {
        return 1;
    }
    
    public String getMimeType(String fileName) {
        return servletContext.getMimeType(fileName);
    }
    
    public int getMinorVersion() {
        return 0;
    }
    
    public PortletRequestDispatcher getNamedDispatcher(String name) {
        RequestDispatcher rd = servletContext.getNamedDispatcher(name);
        if (rd == null) {
            return null;
        }
        else {
            return new WSRPPortletRequestDispatcher(rd);
        }
    }
    
    public String getPortletContextName() {
        return "";
    }
    
    public String getRealPath(String path) {
        return servletContext.getRealPath(path);
    }
    
    public PortletRequestDispatcher getRequestDispatcher(String path) {
        RequestDispatcher rd = servletContext.getRequestDispatcher(path);
        if (rd == null) {
            return null;
        }
        else {
            return new WSRPPortletRequestDispatcher(rd);
        }
    }
    
    public URL getResource(String path) throws MalformedURLException {
        return servletContext.getResource(path);
    }
    
    public InputStream getResourceAsStream(String path) {
        return servletContext.getResourceAsStream(path);
    }
    
    public Set getResourcePaths(String path) {
        return servletContext.getResourcePaths(path); 
    }
    
    public String getServerInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("ColdFusion WSRP Producer - ");
        sb.append(servletContext.getServerInfo());
        return sb.toString();
    }
    
    public void log(String msg) {
        servletContext.log(msg);
    }
    
    public void log(String msg, Throwable e) {
        servletContext.log(msg, e);
    }
    
    public void removeAttribute(String name) {
        servletContext.removeAttribute(name);
    }
    
    public void setAttribute(String name, Object value) {
        servletContext.setAttribute(name, value);
    }
}
