/*
 * Service contract for SOAP clients: proxy lookup by WSDL, a refresh check, and the class path
 * that generated stubs compile against.
 */
package coldfusion.server;

/**
 * Web services: proxies of SOAP services, and the class path that their generated stubs
 * compile against.
 */
public interface XmlRpcService extends Service {
    /**
     * The class path used when compiling stubs, which setClassPath replaces.
     */
    String getClassPath();

    void setClassPath(String classPath);

    /** A proxy of the web service the WSDL describes; props hold port, credentials and options. */
    coldfusion.xml.rpc.ServiceProxy getWebServiceProxy(String wsdl, java.util.Map props);

    /** Whether the stubs of the service must be generated again because its WSDL changed. */
    boolean isRefreshWS(String wsdl, String username, String password);
}
