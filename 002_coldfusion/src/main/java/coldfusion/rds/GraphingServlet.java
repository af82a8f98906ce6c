/*
 * Always fails with a ServletException, so an IDE asking for GRAPHING gets an error answer with
 * this message.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import javax.servlet.ServletException;

/**
 * GRAPHING: not served yet; the IDE gets this error.
 */
public class GraphingServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException {
        throw new ServletException("The RDS command GRAPHING is not served by this server.");
    }
}
