package coldfusion.portlet.wsrp;

import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.portlet.proxy.EmptySessionHttpRequestWrapper;
import coldfusion.portlet.wsrp.jsr286.WSRPActionRequest;
import coldfusion.portlet.wsrp.jsr286.WSRPActionResponse;
import coldfusion.portlet.wsrp.jsr286.WSRPRenderRequest;
import coldfusion.portlet.wsrp.jsr286.WSRPRenderResponse;

import javax.servlet.ServletContext;

import org.apache.wsrp4j.commons.exception.WSRPException;
import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletInvoker;
import org.apache.wsrp4j.commons.producer.util.ServletAccess;

public class PortletInvokerImpl implements PortletInvoker {
	
    private static PortletInvokerImpl instance = null;
    
    private ProviderImpl provider = null;
    
    private ServletContext servletContext = null;

    public static PortletInvokerImpl getInstance(ProviderImpl provider) {
        if (instance == null) {
            instance = new PortletInvokerImpl(provider);
        }
        return instance;
    }
    
    private PortletInvokerImpl(ProviderImpl provider) {
    	this.provider = provider;
    }

	public oasis.names.tc.wsrp.v1.types.MarkupResponse invokeGetMarkup(oasis.names.tc.wsrp.v1.types.GetMarkup markupRequest) throws org.apache.wsrp4j.commons.exception.WSRPException {
        System.out.println("PortletInvokerImpl::invokeGetMarkup - portletHandle=" + markupRequest.getPortletContext().getPortletHandle());

	    try {
	        PortletImpl portlet = (PortletImpl) provider.getPortletPool().get(markupRequest.getPortletContext().getPortletHandle());
	        WSRPRenderRequest request = new WSRPRenderRequest(ServletAccess.getServletRequest(), portlet, markupRequest);
	        request.setAttribute("coldfusion.portlet.cfc.name", portlet.getPortletClass());
	        
	        DummyHttpServletResponse httpResponse = new DummyHttpServletResponse();
	        WSRPRenderResponse response = new WSRPRenderResponse(httpResponse, request);
	        
	        CFCProxy cfc = new CFCProxy(getDispatcherCFCPath());
	        setSkipLicenseCheck();
	        Object[] args = new Object[] {
	        		portlet.getPortletClass(),
	        		"render",
	        		portlet.getPortletConfig(),
	        		request,
	        		response
	        };
	        
	        cfc.invoke("dispatch", args, request, response);
	        
	        return response.getMarkupResponse();

	    } catch (Throwable e) {
	        e.printStackTrace();
	        throw new WSRPException(1200, e);
	    }
	}

	public oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse invokePerformBlockingInteraction(oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction actionRequest) throws org.apache.wsrp4j.commons.exception.WSRPException {
        System.out.println("PortletInvokerImpl::invokePerformBlockingInteraction");

	    try {
	        PortletImpl portlet = (PortletImpl) provider.getPortletPool().get(actionRequest.getPortletContext().getPortletHandle());
	        WSRPActionRequest request = new WSRPActionRequest(ServletAccess.getServletRequest(), portlet, actionRequest);
	        request.setAttribute("coldfusion.portlet.cfc.name", portlet.getPortletClass());
	        
	        DummyHttpServletResponse httpResponse = new DummyHttpServletResponse();
	        WSRPActionResponse response = new WSRPActionResponse(httpResponse, request);

	        CFCProxy cfc = new CFCProxy(getDispatcherCFCPath());
	        setSkipLicenseCheck();
	        Object[] args = new Object[] {
	        		portlet.getPortletClass(),
	        		"processAction",
	        		portlet.getPortletConfig(),
	        		request,
	        		response
	        };
	        
	        cfc.invoke("dispatch", args, request, response);
	        
	        return response.getBlockingInteractionResponse();

	    } catch (Throwable e) {
	        e.printStackTrace();
	        throw new WSRPException(1200, e);
	    }
	}
	
	public void initPortlet(PortletImpl portlet) throws Throwable {
        String cfcPath = getDispatcherCFCPath();
        CFCProxy cfc = new CFCProxy(cfcPath);
        setSkipLicenseCheck();
        Object[] args = new Object[] {
        		portlet.getPortletClass(),
        		"init",
        		portlet.getPortletConfig(),
        		"",
        		""
        };
        EmptySessionHttpRequestWrapper req = new EmptySessionHttpRequestWrapper(new DummyHttpServletRequest(cfcPath));
        cfc.invoke("dispatch", args, req, new DummyHttpServletResponse());

	}

	public void destroyPortlet(PortletImpl portlet) {
		try {
	        String cfcPath = getDispatcherCFCPath();
	        CFCProxy cfc = new CFCProxy(cfcPath);
	        setSkipLicenseCheck();
	        Object[] args = new Object[] {
	        		portlet.getPortletClass(),
	        		"destroy",
	        		portlet.getPortletConfig(),
	        		"",
	        		""
	        };
	        EmptySessionHttpRequestWrapper req = new EmptySessionHttpRequestWrapper(new DummyHttpServletRequest(cfcPath));
	        cfc.invoke("dispatch", args, req, new DummyHttpServletResponse());
		} catch (Throwable e) {}
	}

	private String getDispatcherCFCPath() {
		synchronized (instance) {
			if (servletContext == null) {
				servletContext = ServletAccess.getServletContext();
			}
			
			return servletContext.getRealPath("/CFIDE/portlets/PortletDispatcher.cfc");
		}
	}
	
	// Marks the current remoting context so the CFC invocation bypasses the license check.
	private static void setSkipLicenseCheck() {
		RemotingContext rContext = RemotingContext.getCurrent();
		if (rContext == null) {
			rContext = new RemotingContext();
			RemotingContext.setCurrent(rContext);
		}
		rContext.setSkipLicenseCheck(true);
	}
}
