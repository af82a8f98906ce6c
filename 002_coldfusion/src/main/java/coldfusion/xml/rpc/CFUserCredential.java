package coldfusion.xml.rpc;

/**
 * The credentials a web service is called with: user and password, and for NTLM the domain and
 * workstation.
 */
public class CFUserCredential {

    private final String username;
    private final String password;
    private final String authtype;
    private final String domain;
    private final String workstation;

    public CFUserCredential(String username, String password, String authtype, String domain, String workstation) {
        this.username = username;
        this.password = password;
        this.authtype = authtype;
        this.domain = domain;
        this.workstation = workstation;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthtype() {
        return authtype;
    }

    public String getDomain() {
        return domain;
    }

    public String getWorkstation() {
        return workstation;
    }
}
