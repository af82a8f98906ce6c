/*
 * Abstract strategy that turns a service description document, plus paths, URL, options and
 * credentials, into a ServiceInfo; subclasses supply generateServiceInfo. It holds the
 * XmlRpcService and a saveJava flag for them, and defines the exceptions for bad WSDL2Java
 * switches and for failed stub discovery.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.XmlRpcService;

import java.util.Map;

import org.w3c.dom.Document;

public abstract class ServiceInfoGeneratorStrategy
{
    protected final XmlRpcService service;
    protected final boolean saveJava;

    public ServiceInfoGeneratorStrategy(XmlRpcService service,
            boolean saveJava)
    {
        this.service = service;
        this.saveJava = saveJava;
    }

    public abstract ServiceInfo generateServiceInfo(String name,
            final String abspath, final String outputdir,
            final String stubDir, final String url,
            final Document doc, final String opt, final Map credentials);

    /**
     * Inner, non-static class, so an instance needs an enclosing strategy object; the message goes
     * into its own msg field rather than to the superclass.
     */
    public class BadWSDL2JavaSwitchException
            extends ApplicationException
    {
        public String switches;
        public String msg;

        public BadWSDL2JavaSwitchException(String str, String switches)
        {
            msg = str;
            this.switches = switches;
        }
    }

    public static class ServiceStubDiscoveryException
            extends ApplicationException
    {
        public String name;
        public String wsdl;

        ServiceStubDiscoveryException(String name, String wsdl)
        {
            this.name = name;
            this.wsdl = wsdl;
        }
    }
}
