/*
 * Matches client IP addresses against allow patterns made of parts separated by separators, where
 * each part is a value, a wildcard, or a range.
 */
package coldfusion.servicelayer;

/** Checks of the clients that may use the server's exposed services. */
public class ExposedServiceManager {
    /**
     * Whether the address matches the pattern: part by part ('.' for IPv4, ':' for IPv6), each
     * part of the pattern being the same value, '*' for any, or a range "low-high".
     */
    public static boolean matchIP(String ip, String pattern, boolean ipV6) {
        String sep = ipV6 ? ":" : "\\.";
        // The parts are split by regex, and trailing empty parts are dropped. Compressed IPv6
        // ("fe80::1") gives an empty part and fewer parts than the full form, so the pattern must
        // be written in the same shape.
        String[] a = ip.trim().split(sep), p = pattern.trim().split(sep);
        if (a.length != p.length) return false;
        int radix = ipV6 ? 16 : 10;
        for (int i = 0; i < a.length; i++) {
            String part = p[i].trim();
            // A wildcard is accepted before any parsing, so it matches even parts that are not
            // numbers.
            if (part.equals("*")) continue;
            try {
                // An empty part of the address counts as 0, which lets "::" gaps line up with
                // pattern parts of 0.
                long v = Long.parseLong(a[i].isEmpty() ? "0" : a[i], radix);
                int dash = part.indexOf('-');
                if (dash > 0) {
                    long lo = Long.parseLong(part.substring(0, dash).trim(), radix);
                    long hi = Long.parseLong(part.substring(dash + 1).trim(), radix);
                    if (v < lo || v > hi) return false;
                } else if (v != Long.parseLong(part.isEmpty() ? "0" : part, radix)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // Any part that cannot be parsed in the radix fails the whole match instead of
                // being skipped.
                return false;
            }
        }
        return true;
    }
}
