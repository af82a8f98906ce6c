/*
 * Builds Axis 1 stubs from the generated locator classes kept per port, and wraps them in
 * Axis1ServiceProxy objects. getStub reuses a pooled stub for the port when the pool has one;
 * otherwise it creates the locator by reflection and calls the getter named after the port.
 * getServiceProxy adds the caller's credentials, prefixing the domain when the authentication type
 * is NTLM.
 */
package coldfusion.xml.rpc;

import coldfusion.util.SoftPool;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.axis.client.Stub;

/**
 * A web service whose Axis 1 stubs were generated: each port name maps to the generated service
 * locator, whose get&lt;Port&gt;() method gives the stub of that port.
 */
public class Axis1ServiceInfo extends ServiceInfo {

    public Axis1ServiceInfo(String name, Map ports) {
        super(name, ports);
    }

    public ServiceProxy getServiceProxy(String port, CFUserCredential user) {
        // The authentication type is recorded on this service info before the stub is fetched and
        // before isNTLMAuth is asked.
        setAuthtype(user.getAuthtype());
        Stub stub = getStub(port);
        // The proxy gets the port's stub, that port's parameter information and that port's pool.
        Axis1ServiceProxy proxy = new Axis1ServiceProxy(stub, getParamInfo(port, stub), getPool(port));
        // Without a user name no credentials are set at all, and the password is ignored too.
        if (user.getUsername() != null) {
            if (isNTLMAuth()) {
                // the commons-httpclient sender of Axis takes "domain\\user" for NTLM
                proxy.setUsername(user.getDomain() != null ? user.getDomain() + "\\" + user.getUsername() : user.getUsername());
            } else {
                proxy.setUsername(user.getUsername());
            }
            proxy.setPassword(user.getPassword());
        }
        return proxy;
    }

    public Stub getStub(String p) {
        // A null port means the service's default port.
        String port = p == null ? default_port : p;
        SoftPool pool = (SoftPool) stubs.get(port);
        try {
            // A pooled stub is reused. When there is no pool for the port, or the pool gives back
            // null, a new stub is built.
            Stub s = pool == null ? null : (Stub) pool.checkOut();
            if (s == null) {
                final Class locator = (Class) portMap.get(port);
                if (locator == null) {
                    throw new BadPortException(port);
                }
                // The Axis name mapping turns the port name into a class-style name; for a port
                // named weatherSoap the locator method called is getWeatherSoap.
                final String getter = "get" + org.apache.axis.wsdl.toJava.Utils.xmlNameToJavaClass(port);
                // Runs with this class's own permissions, so the reflective instantiation and call
                // are not refused because of less-privileged callers on the stack.
                s = (Stub) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        // The locator needs a public no-argument constructor.
                        Object service = locator.newInstance();
                        Method m = locator.getMethod(getter, Constants.EMPTY_CLASS_ARRAY);
                        return m.invoke(service, Constants.EMPTY_OBJECT_ARRAY);
                    }
                });
            }
            return s;
        } catch (BadPortException badport) {
            // Caught first so that an unknown port reaches the caller as it is instead of falling
            // into the generic wrap below.
            throw badport;
        } catch (PrivilegedActionException pex) {
            // The privileged action's real exception, such as a reflection failure, becomes the
            // cause.
            throw new ServiceStubInstantiationException(pex.getException());
        } catch (Exception ex) {
            throw new ServiceStubInstantiationException(ex);
        }
    }
}
