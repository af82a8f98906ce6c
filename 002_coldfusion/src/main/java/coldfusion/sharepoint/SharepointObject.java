/*
 * Value holder for one SharePoint call. Everything is fixed at construction except the WSDL, which
 * a resolver fills in later through setWsdl.
 */
package coldfusion.sharepoint;

import java.util.Map;

/**
 * One SharePoint call as the tag gives it: the action, its parameters, the service WSDL (null
 * until it is looked up from the action and the domain) and the credentials.
 */
public class SharepointObject {

    private final String username;
    private final String password;
    /**
     * The only mutable field; setWsdl replaces it once the service is known.
     */
    private String wsdl;
    private final String action;
    private final String domain;
    private final Map params;
    private final String workstation;
    private final String authtype;
    private final String ntlmdomain;

    /**
     * Each argument is stored as given. The params map is kept by reference, so later changes to
     * it show through getParams.
     */
    public SharepointObject(String username, String password, String wsdl, String action, String domain,
            Map params, String workstation, String authtype, String ntlmdomain) {
        this.username = username;
        this.password = password;
        this.wsdl = wsdl;
        this.action = action;
        this.domain = domain;
        this.params = params;
        this.workstation = workstation;
        this.authtype = authtype;
        this.ntlmdomain = ntlmdomain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getWsdl() {
        return wsdl;
    }

    /**
     * Overwrites any WSDL given to the constructor.
     */
    public void setWsdl(String wsdl) {
        this.wsdl = wsdl;
    }

    public String getAction() {
        return action;
    }

    public String getDomain() {
        return domain;
    }

    public Map getParams() {
        return params;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getAuthtype() {
        return authtype;
    }

    public String getNtlmdomain() {
        return ntlmdomain;
    }
}
