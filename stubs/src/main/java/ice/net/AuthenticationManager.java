package ice.net;

import ice.util.net.HeaderMap;

import java.net.URL;
import java.util.Vector;

/**
 * Stand-in for the browser engine's authentication manager (the engine is outside code that no
 * registry serves): it keeps one credentials record per challenged URL, made from a Basic
 * challenge, until the record is removed.
 */
public class AuthenticationManager
{
    private final Vector<Authentication> authentications = new Vector<> ();
    private final Vector<AuthenticationListener> listeners = new Vector<> ();
    
    /**
     * Listeners of the engine's own page loads; this stand-in loads no pages, so none is asked.
     */
    public void addAuthenticationListener (AuthenticationListener listener)
    {
        listeners.add (listener);
    }
    
    /**
     * Returns the record for a Basic challenge among the headers, or null when there is none. A
     * non-null realm must match the challenge's realm.
     */
    public synchronized Authentication extractAuthentication
        (URL url, String realm, HeaderMap.Header[] headers)
    {
        for (HeaderMap.Header header : headers)
        {
            String challenge = header.getValue ();
            
            if (challenge.regionMatches (true, 0, "Basic", 0, 5) &&
                (realm == null || challenge.contains ("realm=\"" + realm + "\"")))
            {
                for (Authentication authentication : authentications)
                {
                    if (authentication.getUrl ().equals (url))
                    {
                        return authentication;
                    }
                }
                
                Authentication authentication = new Authentication (url);
                
                authentication.setIsProxyAuth
                    (header.getName ().equalsIgnoreCase ("Proxy-Authenticate"));
                authentications.add (authentication);
                
                return authentication;
            }
        }
        
        return null;
    }
    
    public synchronized void removeAuthentication (Authentication authentication)
    {
        authentications.remove (authentication);
    }
    
    /**
     * Credentials that the server refused are forgotten like any other.
     */
    public void removeBadAuthentication (Authentication authentication)
    {
        removeAuthentication (authentication);
    }
}
