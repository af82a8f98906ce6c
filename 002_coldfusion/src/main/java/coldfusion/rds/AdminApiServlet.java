/*
 * Always fails with a ServletException, which RdsServlet turns into an error answer carrying its
 * message.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import javax.servlet.ServletException;

/**
 * ADMINAPI: not served yet; the IDE gets this error.
 */
public class AdminApiServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException {
        throw new ServletException("The RDS command ADMINAPI is not served by this server.");
    }
}
