/*
 * Runs the cfsharepoint tag: attribute setters fill the fields, and doStartTag validates them,
 * copies credentials from the login struct when one is given, packs everything into a
 * SharepointObject and hands it with the page context to a SharepointManager that executes the
 * action under the result name. Validation reads the attribute fields before the login struct is
 * copied over them, so the authtype, ntlmdomain and workstation rules apply only to values set as
 * attributes. release clears every field so a reused tag instance starts empty.
 */
package coldfusion.tagext.net.sharepoint;

import coldfusion.sharepoint.SharepointManager;
import coldfusion.sharepoint.SharepointObject;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * This <code>GenericTag</code> class implements the <code>cfsharepoint</code> tag.
 * It validates the credentials, builds a <code>SharepointObject</code> and
 * hands it to a <code>SharepointManager</code> to execute the requested action.
 */
public class SharepointTag extends GenericTag{
    protected String username = null;
    protected String password = null;
    protected String wsdl = null;
    protected String name = null;
    protected String action = null;
    protected String domain = null;

    /**
     * Optional struct whose username, password, domain, workstation, authtype and ntlmdomain
     * entries replace the matching attributes in doStartTag; each is cast to String.
     */
    protected Map login = null;
    /**
     * Starts as an empty map, but release sets it to null, so a reused instance passes null to
     * SharepointObject unless setParams is called again.
     */
    protected Map params = new HashMap();

    protected String workstation = null;
    protected String authtype = null;
    protected String ntlmdomain = null;

    /**
     * Compared with authtype without case; "none" is the third accepted value.
     */
    protected static final String BASIC_AUTH = "BASIC";
    protected static final String NTLM_AUTH = "NTLM";

    //-----------------------------------
    // Setter/Getter Methods
    //-----------------------------------

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(){
        return password;
    }

    public void setWsdl(String wsdl){
        this.wsdl = wsdl;
    }

    public String getWsdl(){
        return wsdl;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setDomain(String domain){
        this.domain = domain;
    }

    public String getDomain(){
        return domain;
    }

    public void setLogin(Map login){
        this.login = login;
    }

    public Map getLogin(){
        return this.login;
    }

    public void setParams(Map params){
        this.params = params;
    }

    public Map getParams(){
        return this.params;
    }

    public void setAction(String action){
        this.action = action;
    }

    public String getAction(){
        return action;
    }

    // Permission required to use the cfsharepoint tag
    private static final GenericTagPermission tp = new GenericTagPermission("cfsharepoint");

    protected Permission getPermission(){
        return tp;
    }


    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(final String workstation) {
        this.workstation = workstation;
    }

    public String getAuthtype() {
        return authtype;
    }

    public void setAuthtype(final String authtype) {
        this.authtype = authtype;
    }

    public String getNtlmdomain() {
        return ntlmdomain;
    }

    public void setNtlmdomain(final String ntlmdomain) {
        this.ntlmdomain = ntlmdomain;
    }
    
    
    /**
     * Validation must run before the login copy, since it checks the login struct's keys and the
     * attributes as they were set; the method always returns SKIP_BODY, so any tag body is never
     * evaluated.
     */
    public int doStartTag(){
        onTagStart();
        validateParams();
        // Every entry is read even when absent, so a login struct without authtype or workstation
        // sets those fields to null and overrides any attribute of the same name.
        if(this.login != null){
            username = (String)login.get("username");
            password = (String)login.get("password");
            domain = (String)login.get("domain");
            workstation = (String)login.get("workstation");
            authtype = (String)login.get("authtype");
            ntlmdomain = (String)login.get("ntlmdomain");           
        }
        
        SharepointObject sp = new SharepointObject(this.username, this.password, 
                this.wsdl, this.action, this.domain, this.params, this.workstation,
                this.authtype, this.ntlmdomain);
        SharepointManager manager = new SharepointManager(sp, pageContext);
        // The name attribute is passed on as the target for the action's result.
        manager.executeAction(this.name);
        onTagEnd();

        return SKIP_BODY;
    }
    
    private void validateParams(){
        
        // Fails only when there is no login struct and all three of username, password and domain
        // are null; setting any one of them passes this check.
        if (this.login == null && (this.username == null && this.password == null && this.domain == null))
            SharepointExceptions.throwInvalidCredentialsException();
        
        // A login struct must map username, password and domain to non-null values; its
        // workstation, authtype and ntlmdomain entries are optional and not checked here.
        if (this.login != null && (this.login.get("username") == null || this.login.get("password") == null || this.login.get("domain") == null)){
            SharepointExceptions.throwInvalidLoginKeysException();       
        }
        
        if (this.authtype != null) {
           
            if (!this.authtype.equalsIgnoreCase(BASIC_AUTH) && !this.authtype.equalsIgnoreCase(NTLM_AUTH) && !this.authtype.equalsIgnoreCase("none")) {
                SharepointExceptions.throwInvalidAuthTypeException();
                
            } else {
                // NTLM requires a non-empty ntlmdomain; an empty string fails just like null.
                if (this.authtype.equalsIgnoreCase(NTLM_AUTH) && (this.ntlmdomain == null || this.ntlmdomain.isEmpty())) {
                    SharepointExceptions.throwNTLMDomainNotSpecifiedException();    
            
                } else if (this.authtype != null && BASIC_AUTH.equalsIgnoreCase(this.authtype) && (this.ntlmdomain != null || this.workstation != null)) {
                    // Under BASIC, giving ntlmdomain or workstation at all fails, even as an empty
                    // string.
                    SharepointExceptions.throwBasicAuthAttributeException();
                }
            }        
        } 
    }

    /**
     * Resets every field to null so no credentials or action carry over to the next use of a
     * pooled tag instance.
     */
    public void release(){
        this.login = null;
        this.username = null;
        this.password = null;
        this.name = null;
        this.wsdl = null;
        this.domain = null;
        this.action = null;
        this.params = null;
        this.authtype = null;
        this.ntlmdomain = null;
        this.workstation = null;
    }
}
