/*
 * Always fails with a ServletException, which the base servlet sends back as the answer's error
 * message.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import javax.servlet.ServletException;

/**
 * PGBUILDGREQUEST: not served yet; the IDE gets this error.
 */
public class PGBuildServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException {
        throw new ServletException("The RDS command PGBUILDGREQUEST is not served by this server.");
    }
}
