package coldfusion.xml.rpc;

/**
 * The web service engine version ("1" for Axis 1, "2" for Axis 2) that the current thread asks
 * for when it builds its next proxy; cleared after use.
 */
public class ServiceProxyContext {

    private static final ThreadLocal<ServiceProxyContext> CURRENT = new ThreadLocal<ServiceProxyContext>() {
        protected ServiceProxyContext initialValue() {
            return new ServiceProxyContext();
        }
    };

    private String version;

    public static ServiceProxyContext getInstance() {
        return CURRENT.get();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void clear() {
        version = null;
    }
}
