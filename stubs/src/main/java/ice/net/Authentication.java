package ice.net;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the browser engine's credentials record (the engine is outside code that no
 * registry serves): Basic credentials for one URL, to a server or to a proxy. This stand-in never
 * prompts anyone, so a record is never in progress, and it is kept, not volatile.
 */
public class Authentication
{
    private final URL url;
    private String userName;
    private String password;
    private boolean giveUp;
    private boolean proxyAuth;
    private boolean confirmed;
    
    public Authentication (URL url)
    {
        this.url = url;
    }
    
    public URL getUrl ()
    {
        return url;
    }
    
    public void setUserName (String userName)
    {
        this.userName = userName;
    }
    
    public void setPassword (String password)
    {
        this.password = password;
    }
    
    /**
     * The value of an Authorization or Proxy-Authorization header.
     */
    public String getAuthString ()
    {
        String credentials = userName + ":" + (password == null ? "" : password);
        
        return "Basic " + Base64.getEncoder ().encodeToString
            (credentials.getBytes (StandardCharsets.ISO_8859_1));
    }
    
    /**
     * Without a user name there is nothing to send, so the challenge is given up.
     */
    public boolean giveUp ()
    {
        return giveUp || userName == null;
    }
    
    public void setGiveUp (boolean giveUp)
    {
        this.giveUp = giveUp;
    }
    
    public boolean inProgress ()
    {
        return false;
    }
    
    public boolean isVolatile ()
    {
        return false;
    }
    
    public boolean isConfirmed ()
    {
        return confirmed;
    }
    
    public void setConfirmed (boolean confirmed)
    {
        this.confirmed = confirmed;
    }
    
    public boolean isProxyAuth ()
    {
        return proxyAuth;
    }
    
    public void setIsProxyAuth (boolean proxyAuth)
    {
        this.proxyAuth = proxyAuth;
    }
}
