/*
 * Restricts the administrator and related CFIDE paths to a list of allowed client IP addresses
 * kept by the security service. checkAdminAccess normalizes the request path and, when it matches
 * one of PATHS, asks isAllowedIP. On refusal it throws AdminAccessdeniedException carrying the
 * configured list and the client address.
 */
package coldfusion.filter;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.servicelayer.ExposedServiceManager;
import coldfusion.util.IPAddressUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IPFilterUtils
{
  private static final String[] PATHS = { "/cfide/administrator", "/cfide/adminapi", "/cfide/main", "/cfide/componentutils", "/cfide/wizards", "/cfide/servermanager" };
  public static void checkAdminAccess(HttpServletRequest req)
  {
    // Runs of slashes in the servlet path and path info are collapsed, and the context path is cut
    // off before a lowercase prefix test, so //CFIDE//Administrator/ still matches
    // /cfide/administrator.
    String path = req.getContextPath() + (req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo())).replaceAll("/+", "/");
    String[] _PATHS = PATHS;
    int c = _PATHS.length;
    for (int i = 0; i < c; ++i) {
      String element = _PATHS[i];
      int ctx_len = req.getContextPath().length();
      if (!(path.substring(ctx_len).toLowerCase().startsWith(element)))
        continue;
      String ip = req.getRemoteAddr();
      if (!isAllowedIP(ip))
      {
        String cfg = ServiceFactory.getSecurityService().getAllowedAdminIPList();
        throw new AdminAccessdeniedException(cfg, ip);
      }
      break;
    }
  }

  private static boolean isAllowedIP(String ipaddr) {
    List al = CFPage.ListToArray(ServiceFactory.getSecurityService().getAllowedAdminIPList());
    // Local host, or a missing or empty list, allows every address.
    if ((IPAddressUtils.isLocalHost(ipaddr)) || (al == null) || (al.size() == 0))
    {
      return true;
    }
    boolean b = false;
    boolean ipV6 = false;
    boolean ipV6_1 = false;
    try {
      // Any failure while resolving or matching leaves the result false, so access is refused.
      InetAddress addr = InetAddress.getByName(ipaddr);
      if (addr instanceof Inet6Address) {
        ipV6 = true;
      }
      ipaddr = addr.getHostAddress();
      for (Iterator iter = al.iterator(); iter.hasNext(); ) {
        ipV6_1 = false;
        String str = (String)iter.next();
        // An entry containing a colon is taken as IPv6 and compared only with IPv6 clients, and
        // likewise for IPv4; the first match ends the search.
        if (str.indexOf(58) != -1) {
          ipV6_1 = true;
        }
        if (ipV6 != ipV6_1) continue;
        boolean bIP = ExposedServiceManager.matchIP(ipaddr, str, ipV6);
        if (!(bIP)) continue; b = true; break;
      }

    }
    catch (Exception localException)
    {
    }

    return b;
  }

  public static class AdminAccessdeniedException extends NeoException
  {
    private static final long serialVersionUID = 1L;
    public String allowedipaddr;
    public String requestipaddr;

    public AdminAccessdeniedException(String allowedip, String reqip)
    {
      this.allowedipaddr = allowedip;
      this.requestipaddr = reqip;
    }
  }
}
