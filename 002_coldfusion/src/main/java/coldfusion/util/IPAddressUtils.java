/*
 * Answers three questions about this machine's addresses: its loopback text, whether a host string
 * names the machine, and whether IPv6 is present in some text or on any interface. isLocalHost
 * resolves the string and checks it against the loopback, wildcard and interface addresses. The
 * other methods stand alone and share no state.
 */
package coldfusion.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Local addresses.
 */
public class IPAddressUtils {
    /** The loopback address of this machine, e.g. "127.0.0.1". */
    public static String getLocalHostIP() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** True for "localhost", a loopback address, or an address of one of this machine's interfaces. */
    public static boolean isLocalHost(String address) {
        if (address == null)
            return false;
        // Trimming first lets " localhost " match the literal check and resolve without the
        // surrounding spaces.
        address = address.trim();
        if (address.equalsIgnoreCase("localhost"))
            return true;
        try {
            // For a host name, getByName may query DNS. A literal such as "::1" is parsed without
            // a lookup. A name that cannot be resolved falls into the catch and counts as not
            // local.
            InetAddress a = InetAddress.getByName(address);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }

    /** True if the text is an IPv6 address. */
    public static boolean isIPV6(String address) {
        return address != null && address.indexOf(':') >= 0;
    }

    /** True if a network interface of this machine has an IPv6 address. */
    public static boolean isIPV6() {
        try {
            // The null check covers getNetworkInterfaces returning null when the machine reports
            // no interfaces.
            for (java.util.Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); ) {
                for (java.util.Enumeration<InetAddress> a = e.nextElement().getInetAddresses(); a.hasMoreElements(); ) {
                    if (a.nextElement() instanceof java.net.Inet6Address) return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
