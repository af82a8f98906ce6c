/*
 * Returns an AuthorizedUser only when the security service accepts the name and password as an RDS
 * login (the false argument selects the RDS password, not the administrator's); without a security
 * service the result is null.
 */
package coldfusion.security;

import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

/**
 * A user that gave the RDS password of password.properties.
 */
public class AuthorizedUser {
    private final String name;

    private AuthorizedUser(String name) {
        this.name = name;
    }

    /** The user, when the password is the server's RDS password; else null. */
    public static AuthorizedUser authorizeRdsUser(String name, String password) {
        SecurityService security = ServiceFactory.getSecurityService();
        return security != null && security.checkAdminUserIdPassword(name, password, false) ? new AuthorizedUser(name) : null;
    }
}
