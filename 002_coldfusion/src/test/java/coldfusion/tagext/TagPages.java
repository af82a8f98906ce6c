/*
 * Builds NeoPageContexts for tag tests and first registers a security service loaded from the
 * files in cfroot/lib. The static flag skips reloading while the service stays registered, and it
 * is reset when the lookup throws.
 */
package coldfusion.tagext;

import coldfusion.runtime.NeoPageContext;
import coldfusion.security.SecurityManager;
import coldfusion.server.ServiceFactory;
import java.io.File;
import java.io.Writer;

/** A page context for driving tag handlers, with the server's security service from cfroot/lib. */
public class TagPages {
    public static NeoPageContext page(Writer output) throws Exception {
        try {
            // The probe throwing a RuntimeException means no service is registered, so the flag is
            // cleared and the service is loaded again.
            ServiceFactory.getSecurityService();
        } catch (RuntimeException e) {
            securityRegistered = false; // a test server that stopped cleared the services
        }
        if (!securityRegistered) {
            // A relative path resolves against the working directory, so the tests must run from
            // the module root. Its parent, cfroot, is passed as the root directory.
            File lib = new File("src/main/webapp/WEB-INF/cfroot/lib");
            SecurityManager security = new SecurityManager(new File(lib, "neo-security.xml"),
                    new File(lib, "password.properties"), new File(lib, "customroles.properties"),
                    lib.getParent(), null, null);
            security.load();
            ServiceFactory.setSecurityService(security);
            securityRegistered = true;
        }
        NeoPageContext pc = new NeoPageContext();
        // When output is given, it is pushed as the body so that tag output lands in that writer.
        pc.initialize(null, null, null, null, false, 8192, true);
        if (output != null)
            pc.pushBody(output);
        return pc;
    }

    /**
     * Static, so one registration lasts across tests and test classes in the same JVM.
     */
    private static boolean securityRegistered;
}
