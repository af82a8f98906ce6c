package coldfusion.xml.rpc;

/**
 * Names of CFC web services.
 */
public class WebServiceUtil {

    /**
     * The service name of the CFC that a request URL addresses: its path without the leading
     * slash, the query and the extension, with dots for slashes ("http://h/app/Foo.cfc?wsdl" gives
     * "app.Foo").
     */
    public static String getServiceName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            path = path.substring(0, dot);
        }
        return path.replace('/', '.');
    }
}
