/*
 * Reads and changes the container's maximum worker-thread count, exposed here as active handlers,
 * and toggles web-server path caching. Reads use maxThreads from runtime/conf/server.xml under
 * coldfusion.home, falling back to the ThreadPool MBeans in the Tomcat registry when parsing
 * fails. Writes go to the MBeans first and are then saved to server.xml. MBean access runs inside
 * doPrivileged whenever a security manager is installed.
 */
package coldfusion.server.tomcat;

import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;

import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.jasper.JasperException;
import org.apache.tomcat.util.modeler.Registry;

public class RuntimeHelper extends RuntimeServiceImpl {
    
    private javax.management.MBeanServer mBeanServer;
    private static final String SERVER_XML = "server.xml";
    /**
     * Fixed once at class load from the coldfusion.home system property.
     */
    private static final String configPath = System.getProperty("coldfusion.home")+"/runtime/conf/";
    
    public RuntimeHelper(File file, String neoRoot, String appServer, String context_root)
    {
        super(file, neoRoot, appServer, context_root);
        
    }
    
    public int getActiveHandlers()
    {

        ServerConfigParser parser = new ServerConfigParser(configPath+SERVER_XML);
        try
        {
            parser.parse();
            return parser.getMaxThreads();
        }
        catch(JasperException e)
        {
            // Only a JasperException from parsing leads to the MBean lookup; it runs directly
            // without a security manager, otherwise with this class's own permissions.
            if(System.getSecurityManager() == null) {
                return _getActiveHandlers();
            }
            Integer activeHandlers = AccessController.doPrivileged(new PrivilegedAction<Integer>() {
                
                public Integer run() {
                    return _getActiveHandlers();
                }
            });
            return activeHandlers.intValue();
        }
       
    }

    private int _getActiveHandlers()
    {
        mBeanServer = Registry.getRegistry(null, null).getMBeanServer();
        // Returned when no ThreadPool MBean matches or any lookup fails; with several pools, the
        // last one iterated sets the result.
        int activeHandler = 25;
        String onStr = "*:type=ThreadPool,*";
        ObjectName objectName = null;
        try
        {
            objectName = new ObjectName(onStr);
            Set<ObjectInstance> set = mBeanServer.queryMBeans(objectName, null);
            for (ObjectInstance objectInstance : set)
            {
                ObjectName objName = objectInstance.getObjectName();
                activeHandler = (Integer) mBeanServer.getAttribute(objName, "maxThreads");
            }
        }
        catch (Exception e)
        {
        }
        return activeHandler;
    }

    public void setActiveHandlers(final int activeHandlers)
    {
        if(System.getSecurityManager() == null) {
            _setActiveHandlers(activeHandlers);
            return;
        }
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            
            public Object run() {
                _setActiveHandlers(activeHandlers);
                return null;
            }
        });
    }

    private void _setActiveHandlers(int activeHandlers)
    {
        mBeanServer = Registry.getRegistry(null, null).getMBeanServer();
    	    
    	    String onStr = "*:type=ThreadPool,*";
    	    ObjectName objectName = null;
    	    try
    	    {
    	        objectName = new ObjectName(onStr);
    	        Set<ObjectInstance> set = mBeanServer.queryMBeans(objectName, null);
    	        // server.xml is rewritten only if at least one live ThreadPool MBean accepted the
    	        // value; with no match the file stays untouched.
    	        boolean isAttributeSet = false;
    	        for (ObjectInstance objectInstance : set)
    	        {
    	            ObjectName objName = objectInstance.getObjectName();
    	            Attribute attribute = new Attribute("maxThreads", activeHandlers);
    	            mBeanServer.setAttribute(objName, attribute);
                isAttributeSet = true;
    	        }
            
            if(isAttributeSet)
            {
                ServerConfigParser parser = new ServerConfigParser(configPath+SERVER_XML);
                parser.parse();
                parser.setMaxThreads(Integer.toString(activeHandlers));
                parser.store();
            }
    	    }
    	    catch (Exception e)
        {
            // Failures on the MBeans or in the file are logged, not thrown, so callers get no
            // signal that the change did not apply.
            CFLogs.SERVER_LOG.error(e);
    	    }
    	    
    }
    
    public boolean isCachePaths()
    {
            // Unboxes the stored Boolean, so the key must already be present in request_settings.
            return (Boolean)request_settings.get("cacheWebServerPath");
    }

    
    public void setCachePaths(boolean b)
    {
            Boolean value = b;
            // Keeps the cache.webserver.paths system property, as true or false, in step with the
            // request_settings entry.
            System.setProperty("cache.webserver.paths", value.toString());
        request_settings.put("cacheWebServerPath", value);
    }

}
