/*
 * Skeleton for every RDS command servlet. service parses the request, checks the caller's address
 * with IPFilterUtils, checks user name and password with AuthorizedUser, and only then calls
 * processCmd. The answer is always written once at the end, holding either the command's strings
 * or an error.
 */
package coldfusion.rds;

import coldfusion.filter.IPFilterUtils;
import coldfusion.security.AuthorizedUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base of the servlets that answer the RDS commands: reads the request, refuses it unless it
 * comes from an address allowed to reach the administrator and gives the RDS password, has the
 * command done by processCmd and writes the answer, or the error the command raised.
 */
public abstract class RdsServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        RdsResponse rdsResp = new RdsResponse(resp);
        try {
            RdsRequest rdsReq = new RdsRequest(req);
            IPFilterUtils.checkAdminAccess(req);
            AuthorizedUser user = AuthorizedUser.authorizeRdsUser(rdsReq.getUserName(), rdsReq.getPassword());
            if (user == null) {
                // Only a wrong password sets a status (401); other errors go out with the status
                // unchanged.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                rdsResp.setError(new SecurityException("The RDS password is not valid."));
            } else {
                processCmd(rdsReq, rdsResp, user);
            }
        } catch (Exception e) {
            rdsResp.setError(e);
        }
        rdsResp.write();
    }

    protected abstract void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException, IOException;
}
