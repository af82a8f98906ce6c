package coldfusion.portlet.wsrp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.wsrp4j.commons.exception.WSRPException;
import org.apache.wsrp4j.commons.producer.provider.interfaces.Portlet;
import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletPool;

public class PortletPoolImpl implements PortletPool {
	
    private static PortletPoolImpl pool = null;

    private ProviderImpl provider = null; 
	
	private HashMap portlets = new HashMap();
	private HashMap consumerPortlets = new HashMap();

    public static PortletPoolImpl getInstance(ProviderImpl provider) {
        if (pool == null) {
            pool = new PortletPoolImpl(provider);
        }
        return pool;
    }
    
    private PortletPoolImpl(ProviderImpl provider) {
		super();
	
		this.provider = provider;

		String xmlPath = this.provider.getServletContext().getRealPath("/WEB-INF/cf-wsrp-portlet.xml");
		PortletDescriptorParser parser = new PortletDescriptorParser(xmlPath);
		
		PortletImpl[] portletArray = parser.getPortlets();
		PortletInvokerImpl invoker = (PortletInvokerImpl) provider.getPortletInvoker();
		for (int i = 0; i < portletArray.length; i++) {
			portlets.put(portletArray[i].getPortletHandle(), portletArray[i]);
			try {
				invoker.initPortlet(portletArray[i]);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

/////////////////////////////////////////////////////////////////////////////
//
// Implementation of the PortletPool Interface
//
/////////////////////////////////////////////////////////////////////////////

    public Portlet clone(String portletHandle) throws WSRPException {
        return get(portletHandle);
    }
    
    public Iterator getAllProducerOfferedPortlets() {
    	return portlets.values().iterator();
    }
    
    public Iterator getAllConsumerConfiguredPortlets() {
		return consumerPortlets.values().iterator();
	}
    
    public Portlet get(String portletHandle) throws WSRPException {
    	return (Portlet) portlets.get(portletHandle);
    }
    
    public boolean destroy(String portletHandle) throws WSRPException {
    	return true;
    }
    
    public Iterator destroySeveral(Iterator portletHandles) {
        return new LinkedList().iterator();
    }

    public void destroyAll() {
    	PortletInvokerImpl invoker = (PortletInvokerImpl) provider.getPortletInvoker();
    	Iterator i = portlets.values().iterator();
    	while (i.hasNext()) {
    		PortletImpl p = (PortletImpl) i.next();
    		invoker.destroyPortlet(p);
    	}
    }
}
