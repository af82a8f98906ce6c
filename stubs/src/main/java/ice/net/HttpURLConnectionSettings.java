/*
 * Every instance starts from setDefaults, which resetToDefault also runs: HTTP/1.1, a fresh
 * authentication manager and connection manager, an empty extra-header map, redirects on, no
 * retries and no proxy resolver, with the cache, cookie and memory managers null.
 */
package ice.net;

import ice.net.proxy.ProxyResolver;
import ice.util.net.HeaderMap;

/**
 * Stand-in for the browser engine's HTTP connection settings (the engine is outside code that no
 * registry serves). The connection uses the protocol version, the proxy resolver, the managers for
 * authentication and sockets, the Accept-Language list and the extra request headers; the cache,
 * cookie and memory managers, redirects and retries are only kept for whoever copies them.
 */
public class HttpURLConnectionSettings
{
    protected String httpVersion;
    
    private String acceptLanguageList;
    private AuthenticationManager authenticationManager;
    private Object cacheManager;
    private ConnectionManager connectionManager;
    private Object cookieManager;
    private Object memoryManager;
    private ProxyResolver proxyResolver;
    private boolean redirectsEnabled;
    private HeaderMap requestHeaders;
    private boolean retryBrokenConnections;
    
    public HttpURLConnectionSettings ()
    {
        setDefaults ();
    }
    
    /**
     * Only HTTP/1.0 and HTTP/1.1 are spoken.
     */
    public static void checkHttpVersion (String httpVersion)
        throws IllegalArgumentException
    {
        if (! "HTTP/1.0".equals (httpVersion) && ! "HTTP/1.1".equals (httpVersion))
        {
            throw new IllegalArgumentException ("unsupported HTTP version: " + httpVersion);
        }
    }
    
    public void resetToDefault ()
    {
        setDefaults ();
    }
    
    private void setDefaults ()
    {
        httpVersion = "HTTP/1.1";
        acceptLanguageList = null;
        authenticationManager = new AuthenticationManager ();
        cacheManager = null;
        connectionManager = new ConnectionManager ();
        cookieManager = null;
        memoryManager = null;
        proxyResolver = null;
        redirectsEnabled = true;
        requestHeaders = new HeaderMap ();
        retryBrokenConnections = false;
    }
    
    public String getAcceptLanguageList ()
    {
        return acceptLanguageList;
    }
    
    public void setAcceptLanguageList (String acceptLanguageList)
    {
        this.acceptLanguageList = acceptLanguageList;
    }
    
    public AuthenticationManager getAuthenticationManager ()
    {
        return authenticationManager;
    }
    
    public void setAuthenticationManager (AuthenticationManager authenticationManager)
    {
        this.authenticationManager = authenticationManager;
    }
    
    public Object getCacheManager ()
    {
        return cacheManager;
    }
    
    public void setCacheManager (Object cacheManager)
    {
        this.cacheManager = cacheManager;
    }
    
    public ConnectionManager getConnectionManager ()
    {
        return connectionManager;
    }
    
    public void setConnectionManager (ConnectionManager connectionManager)
    {
        this.connectionManager = connectionManager;
    }
    
    public Object getCookieManager ()
    {
        return cookieManager;
    }
    
    public void setCookieManager (Object cookieManager)
    {
        this.cookieManager = cookieManager;
    }
    
    public Object getMemoryManager ()
    {
        return memoryManager;
    }
    
    public void setMemoryManager (Object memoryManager)
    {
        this.memoryManager = memoryManager;
    }
    
    public ProxyResolver getProxyResolver ()
    {
        return proxyResolver;
    }
    
    public void setProxyResolver (ProxyResolver proxyResolver)
    {
        this.proxyResolver = proxyResolver;
    }
    
    public boolean areRedirectsEnabled ()
    {
        return redirectsEnabled;
    }
    
    public void setRedirectsEnabled (boolean redirectsEnabled)
    {
        this.redirectsEnabled = redirectsEnabled;
    }
    
    public HeaderMap getRequestHeaders ()
    {
        return requestHeaders;
    }
    
    public void setRequestHeaders (HeaderMap requestHeaders)
    {
        this.requestHeaders = requestHeaders;
    }
    
    public boolean shouldRetryBrokenConnections ()
    {
        return retryBrokenConnections;
    }
    
    public void setRetryBrokenConnections (boolean retryBrokenConnections)
    {
        this.retryBrokenConnections = retryBrokenConnections;
    }
}
