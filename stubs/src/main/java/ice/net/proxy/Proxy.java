package ice.net.proxy;

import ice.net.Authentication;

/**
 * Stand-in for the browser engine's proxy (the engine is outside code that no registry serves):
 * an HTTP proxy host and port, and the credentials sent to it.
 */
public class Proxy
{
    private final String host;
    private final int port;
    private Authentication authentication;
    
    public Proxy (String host, int port)
    {
        this.host = host;
        this.port = port;
    }
    
    public String getProtocol ()
    {
        return "http";
    }
    
    public String getHost ()
    {
        return host;
    }
    
    public int getPort ()
    {
        return port;
    }
    
    public Authentication getAuthentication ()
    {
        return authentication;
    }
    
    public void setAuthentication (Authentication authentication)
    {
        this.authentication = authentication;
    }
}
