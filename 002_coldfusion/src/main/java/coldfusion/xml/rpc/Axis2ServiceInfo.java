/*
 * Holds an Axis 2 service description and hands out configured proxies for its ports.
 * getServiceProxy gets a stub from getStub, either checked out of the port's pool or newly created
 * from the port's stub class, and wraps it in an Axis2ServiceProxy together with the parameter
 * info and pool. It then applies credentials: ordinary credentials go to the proxy's setters,
 * while NTLM credentials go into an authenticator on the stub's client options, with the host
 * taken from the WSDL address. Newly created stubs get a listener that serializes each attached
 * envelope and stores the text as the current SOAP response of the thread's FusionContext.
 */
package coldfusion.xml.rpc;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;
import coldfusion.util.SoftPool;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.MessageContextListener;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;

public class Axis2ServiceInfo extends ServiceInfo {

    /**
     * WSDL address, used here only to derive the host for NTLM authentication.
     */
    private final String wsdl;

    public Axis2ServiceInfo(String name, Map ports, String wsdl) {
        super(name, ports);
        this.wsdl = wsdl;
    }

    @Override
    public ServiceProxy getServiceProxy(String port, CFUserCredential cfUserCredential) {
        String username =  cfUserCredential.getUsername();
        String password =  cfUserCredential.getPassword();
        String authtype =  cfUserCredential.getAuthtype();
        String workstation =  cfUserCredential.getWorkstation();
        String domain =  cfUserCredential.getDomain();
        // The auth type is recorded before the isNTLMAuth checks below.
        setAuthtype(authtype);
        Stub stub = getStub(port);
        // When the app server type is 1, chunking is turned off with the string "false".
        if (AppServerUtils.getAppServerType() == 1)
            stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");
        Axis2ServiceProxy serviceProxy = new Axis2ServiceProxy(stub, getParamInfo(port, stub), getPool(port));
        // Exactly one of these two branches runs. Without NTLM the proxy receives the user name
        // and password.
        if (!isNTLMAuth()) {
            serviceProxy.setUsername(username);
            serviceProxy.setPassword(password);
        }
        if (isNTLMAuth()) {
            // The NTLM authenticator allows only the NTLM scheme and puts the workstation in the
            // realm field. It also disables chunking with a Boolean and turns on reuse of the HTTP
            // client.
            HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
            List<String> authScheme = new ArrayList<String>();
            authScheme.add(HttpTransportProperties.Authenticator.NTLM);
            authenticator.setAuthSchemes(authScheme);
            authenticator.setUsername(username);
            authenticator.setPassword(password);
            authenticator.setHost(getHostName(wsdl));
            authenticator.setDomain(domain);
            authenticator.setRealm(workstation);
            stub._getServiceClient().getOptions().setProperty(HTTPConstants.AUTHENTICATE, authenticator);
            stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
            stub._getServiceClient().getOptions().setProperty(HTTPConstants.REUSE_HTTP_CLIENT, Boolean.TRUE);
        }

        return serviceProxy;
    }

    private String getHostName(String url) {
        String host = null;
        try{
            URI uri = new URI(url);
            String domain = uri.getHost();
            host = (domain.startsWith("www.") ? domain.substring(4) : domain);
        } catch (URISyntaxException e) {
            throw new ServiceStubInstantiationException(e);
        }
        return host;
    }


    @Override
    public Stub getStub(String port) {
        // A null port means the default port. A stub checked out of the pool is reused; otherwise
        // the port's stub class is instantiated inside doPrivileged.
        if (port == null) port = default_port;
        SoftPool pool = (SoftPool)stubs.get(port);
        try {
            Stub s=null;
            if (pool!=null) {
                s=(Stub)pool.checkOut();
            }
            if (s==null) {
                final Class stub_clazz = (Class)portMap.get(port);
                // An unmapped port raises BadPortException, which is rethrown unchanged.
                // PrivilegedActionException is unwrapped to its cause, and other exceptions are
                // wrapped.
                if (stub_clazz==null)
                    throw new BadPortException(port);
                s = (Stub)AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws Exception
                    {
                        return stub_clazz.newInstance();
                    }
                });
                // The listener is attached only to newly created stubs, and only when the client
                // has an AxisService.
                AxisService axisService = s._getServiceClient().getAxisService();
                if (null != axisService) {
                    axisService.addMessageContextListener(new MessageContextListener()
                    {

                        public void attachServiceContextEvent(ServiceContext sc, MessageContext mc){}
                        public void attachEnvelopeEvent(MessageContext mc){
                            SOAPEnvelope envelope = mc.getEnvelope();
                            if (null != envelope) {
                                // The envelope is cloned because serializeAndConsume consumes what
                                // it writes, so serializing the clone leaves the message's own
                                // envelope intact.
                                OMElement clone = envelope.cloneOMElement();
                                StringWriter writer = new StringWriter();
                                try {
                                    clone.serializeAndConsume(writer);
                                } catch (XMLStreamException e) {
                                    // On a serialization error the error is logged, and whatever
                                    // text was already written is still stored below.
                                    CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis2ServiceInfo.ErrorGettingResponse"), e);
                                }
                                String soapResponse = writer.toString();
                                FusionContext current = FusionContext.getCurrent();
                                // The response text is stored only when the thread has a current
                                // FusionContext.
                                if (null != current) {
                                    current.setCurrentSOAPResponse(soapResponse);
                                }
                            }
                        }
                    });
                }
            }
            return s;
        } catch (BadPortException badport) {
            throw badport;
        } catch (PrivilegedActionException pex) {
            throw new ServiceStubInstantiationException(pex.getException());
        } catch (Exception ex) {
            throw new ServiceStubInstantiationException(ex);
        }
    }
}
