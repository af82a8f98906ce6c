/*
 * Abstract base for a named service with a map of ports, keeping a pool of stub objects per port
 * and per-port parameter info taken from a stub's class. Subclasses create stubs with
 * getStub(port) and build service proxies, and callers hand stubs back through releaseStub, which
 * files them in a SoftPool for that port. The stubs and params maps are shared by getPool,
 * releaseStub and getParamInfo. A null port argument to getPool or getParamInfo means the default
 * port, which is the first key of the port map.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.SoftPool;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ServiceInfo
{
  protected String name;
  protected Map portMap;

  protected HashMap stubs = new HashMap();
  protected HashMap params = new HashMap();	
  protected String default_port;
  protected String authtype = null;

  public String getAuthtype(){
    return authtype;
  }

  public void setAuthtype(String authtype){
    this.authtype = authtype;
  }

  public ServiceInfo(String name, Map ports)
  {
    this.name = name;
    this.portMap = ports;

    // Takes the first key the map's iterator yields, so an empty map throws
    // NoSuchElementException. For an unordered map, the port that becomes the default depends on
    // its iteration order.
    default_port = (String) portMap.keySet().iterator().next();
  }

  public Object getStub()
  {
    return getStub(default_port);
  }

  public abstract Object getStub(String port);

  public void releaseStub(String port, Object stub)
  {
    // Unlike getPool, this does not replace a null port with the default, so a stub released under
    // null goes into a separate pool keyed by null.
    SoftPool pool = (SoftPool) stubs.get(port);
    if (pool == null) {
      pool = new SoftPool();
      stubs.put(port, pool);
    }
    pool.checkIn(stub);
  }

  public SoftPool getPool(final String p)
  {
    String port = p;
    if (port == null) {
      port = default_port;
    }

    SoftPool pool = ((SoftPool) stubs.get(port));
    if (pool == null) {
      pool = new SoftPool();
      stubs.put(port, pool);
    }

    return pool;
  }

  public MethodParam getParamInfo(final String p, final Object stub)
  {
    String port = p;
    if (port == null) {
      port = default_port;
    }

    // Cached per port: the first call builds the MethodParam from the given stub's class inside
    // doPrivileged, and later calls for the same port reuse it and ignore the stub they pass.
    MethodParam mp = (MethodParam) params.get(port);
    if (mp == null) {
      try {
        mp = (MethodParam) AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws IOException
            {
              return new MethodParam(stub.getClass());
            }
          });

      } catch (PrivilegedActionException pex) {
        // Unwraps the checked exception thrown inside run, so the runtime exception carries the
        // real cause rather than the privileged-action wrapper.
        throw new ServiceRuntimeException(pex.getException());
      } catch (Exception ex) {
        throw new ServiceRuntimeException(ex);
      }

      params.put(port, mp);
    }

    return mp;
  }

  public String getName()
  {
    return name;
  }

  public Map getPortMap()
  {
    return portMap;
  }

  public abstract ServiceProxy getServiceProxy(String service_or_port,
                                               CFUserCredential user);

  public static class ServiceStubInstantiationException
    extends ApplicationException
  {
    ServiceStubInstantiationException(Throwable ex)
    {
      super(ex);
    }
  }

  /**
   * Non-static so it can read the enclosing service's portMap when it builds the list of valid
   * ports.
   */
  public class BadPortException
    extends ApplicationException
  {
    public String portName;
    public String portList = "";

    BadPortException(String port)
    {
      portName = port;
      Iterator it = portMap.keySet().iterator();

      // Builds a comma-separated list of every port name, e.g. ports a and b give "a,b"; the comma
      // is added only before the second and later names.
      for (boolean first = true; it.hasNext(); first = false) {
        String p = (String) it.next();

        if (!first) {
          portList += ',';
        }

        portList += p;
      }
    }
  }

  /**
   * @return true if the authentication type is NTLM
   */
  public boolean isNTLMAuth(){
    // The match ignores case, so "ntlm" also counts, and an unset (null) authtype is never NTLM.
    return (authtype != null && authtype.equalsIgnoreCase("NTLM"));
  }
}
