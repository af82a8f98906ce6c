package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.XmlRpcService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The web service (SOAP) service: the registered web services of neo-xmlrpc.xml, their stubs
 * kept in the stub folder and compiled with the class path given. A proxy is built from the
 * stubs that WSDL2Java generates for the WSDL; the stubs are kept per WSDL until its text
 * changes or a refresh is asked for.
 */
public class XmlRpcServiceImpl extends ServiceBase implements XmlRpcService {

    private final File configFile;
    private final String stubDir;
    private final boolean saveJava;
    private ConfigMap settings;
    private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();
    private final Map<String, String> wsdlTexts = new HashMap<String, String>();

    public XmlRpcServiceImpl(File configFile, String stubDir) {
        this(configFile, stubDir, true);
    }

    public XmlRpcServiceImpl(File configFile, String stubDir, boolean saveJava) {
        this.configFile = configFile;
        this.stubDir = stubDir;
        this.saveJava = saveJava;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    private String classPath;

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getClassPath() {
        return classPath;
    }

    public boolean isRefreshWS(String wsdl, String username, String password) {
        String known;
        synchronized (services) {
            known = wsdlTexts.get(wsdl);
        }
        if (known == null) {
            return false;
        }
        try {
            return !known.equals(readWsdl(wsdl, username, password));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * props: port, wsdl2javaargs, username, password, authtype, domain, workstation, refreshwsdl
     * and wsversion ("1" Axis 1, the default, or "2" Axis 2; the thread's ServiceProxyContext
     * wins).
     */
    public ServiceProxy getWebServiceProxy(String wsdl, Map props) {
        String username = (String) props.get("username");
        String password = (String) props.get("password");
        String version = ServiceProxyContext.getInstance().getVersion();
        if (version == null) {
            version = props.get("wsversion") == null ? "1" : String.valueOf(props.get("wsversion"));
        }
        String key = version + " " + wsdl;
        ServiceInfo info;
        synchronized (services) {
            info = services.get(key);
            if (info == null || "true".equalsIgnoreCase(String.valueOf(props.get("refreshwsdl")))) {
                String text;
                try {
                    text = readWsdl(wsdl, username, password);
                } catch (IOException e) {
                    throw new ServiceStubGenerationException(wsdl, wsdl, e);
                }
                Document doc = parse(wsdl, text);
                String name = serviceName(wsdl);
                String outputDir = stubDir + File.separator + "WS" + Integer.toHexString(key.hashCode());
                info = strategy(version).generateServiceInfo(name, outputDir, username, password, wsdl, doc,
                        (String) props.get("wsdl2javaargs"), props);
                services.put(key, info);
                wsdlTexts.put(wsdl, text);
            }
        }
        CFUserCredential user = new CFUserCredential(username, password, (String) props.get("authtype"),
                (String) props.get("domain"), (String) props.get("workstation"));
        return info.getServiceProxy((String) props.get("port"), user);
    }

    /**
     * The stub generator of the engine. Both are loaded by name while the proxies they build are
     * not in the build.
     */
    private ServiceInfoGeneratorStrategy strategy(String version) {
        String name = "2".equals(version) ? "coldfusion.xml.rpc.Axis2ServiceInfoGeneratorStrategy"
                : "coldfusion.xml.rpc.Axis1ServiceInfoGeneratorStrategy";
        try {
            return (ServiceInfoGeneratorStrategy) Class.forName(name)
                    .getConstructor(XmlRpcService.class, boolean.class).newInstance(this, Boolean.valueOf(saveJava));
        } catch (Exception e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /** A name for the service taken from its URL: the last path segment without its extension. */
    private static String serviceName(String wsdl) {
        String s = wsdl;
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        s = s.substring(s.lastIndexOf('/') + 1);
        int dot = s.indexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        return s.length() == 0 ? "service" : s;
    }

    private static String readWsdl(String wsdl, String username, String password) throws IOException {
        URLConnection con = new URL(wsdl).openConnection();
        if (username != null && username.length() > 0) {
            String auth = username + ":" + (password == null ? "" : password);
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Document parse(String wsdl, String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new BadWsdlXMLException(wsdl, e);
        }
    }

    /** The WSDL could not be read as XML. */
    public static class BadWsdlXMLException extends ApplicationException {
        public String wsdl;

        public BadWsdlXMLException(String wsdl, Throwable cause) {
            super(cause);
            this.wsdl = wsdl;
        }
    }

    /** WSDL2Java could not generate the stubs of the service. */
    public static class ServiceStubGenerationException extends ApplicationException {
        public String name;
        public String wsdl;

        public ServiceStubGenerationException(String name, String wsdl, Throwable cause) {
            super(cause);
            this.name = name;
            this.wsdl = wsdl;
        }
    }
}
