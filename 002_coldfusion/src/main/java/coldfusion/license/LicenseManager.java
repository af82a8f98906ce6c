/*
 * Asks the registered licence service on every call, so the answer always follows whatever that
 * service reports.
 */
package coldfusion.license;

import coldfusion.server.ServiceFactory;

/** Licence questions asked while requests are served. */
public class LicenseManager {
    /** A developer licence serves single-IP only: each request then passes the LicenseFilter. */
    public static boolean isSingleIP() {
        return ServiceFactory.getLicenseService().isDeveloper();
    }
}
