/*
 * Answers an IDE's first call with two strings: the version string and the web root's real path.
 */
package coldfusion.rds;

import coldfusion.Version;
import coldfusion.security.AuthorizedUser;

/**
 * IDE_DEFAULT: what an IDE asks first: the server's version and the folder of its web root.
 */
public class IdeDefaultServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) {
        resp.addMetaData(Version.getVersionString());
        // getRealPath gives null when the root has no folder on disk; String.valueOf then sends
        // "null".
        resp.addMetaData(String.valueOf(getServletContext().getRealPath("/")));
    }
}
