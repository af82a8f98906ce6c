/*
 * Holds HTTP connection settings plus an HTTPS certificate manager, and sets the request's HTTP
 * version from the system property ice.net.httpsVersion, defaulting to HTTP/1.0. initialize
 * applies that version at construction and again at the end of resetToDefault. The copy
 * constructor takes the managers, proxy resolver, headers and flags from any HTTP settings, but
 * keeps the HTTPS version and a null certificate manager.
 */
package ice.https;

import ice.net.HttpURLConnectionSettings;
import ice.util.Defs;
import ice.util.Settings;

public class HttpsURLConnectionSettings extends HttpURLConnectionSettings
    implements Settings
{
    private static final String
        HTTPS_VERSION_KEY = "ice.net.httpsVersion";
    private static final String
        HTTPS_VERSION_DEFAULT = "HTTP/1.0";
    
    public static String getDefaultHttpsVersion ()
    {
        return Defs.sysProperty (HTTPS_VERSION_KEY, HTTPS_VERSION_DEFAULT);
    }

    /**
     * Checks the value first, then stores it as a system property; settings objects created or
     * reset afterwards pick it up, and existing ones keep their version.
     */
    public static void setDefaultHttpsVersion (String defaultHttpsVersion)
        throws IllegalArgumentException
    {
        checkHttpVersion (defaultHttpsVersion);
        
        Defs.setSystemProperty (HTTPS_VERSION_KEY, defaultHttpsVersion);
    }

    public HttpsURLConnectionSettings ()
    {
        initialize ();
    }
    
    public HttpsURLConnectionSettings
        (HttpURLConnectionSettings httpUrlConnectionSettings)
    {
        // Runs before the copy, and httpVersion isn't among the copied values, so the HTTPS
        // default wins over the source's version; a null source leaves plain defaults.
        initialize ();
        
        if (httpUrlConnectionSettings != null)
        {
            setAcceptLanguageList
                (httpUrlConnectionSettings.getAcceptLanguageList ());
            setAuthenticationManager
                (httpUrlConnectionSettings.getAuthenticationManager ());
            setCacheManager
                (httpUrlConnectionSettings.getCacheManager ());
            setConnectionManager
                (httpUrlConnectionSettings.getConnectionManager ());
            setCookieManager
                (httpUrlConnectionSettings.getCookieManager ());
            setMemoryManager
                (httpUrlConnectionSettings.getMemoryManager ());
            setProxyResolver
                (httpUrlConnectionSettings.getProxyResolver ());
            setRedirectsEnabled
                (httpUrlConnectionSettings.areRedirectsEnabled ());
            setRequestHeaders
                (httpUrlConnectionSettings.getRequestHeaders ());
            setRetryBrokenConnections
                (httpUrlConnectionSettings.shouldRetryBrokenConnections ());
        }
    }
    
    public Object getCertificateManager ()
    {
        return certificateManager;
    }
    
    public void resetToDefault ()
    {
        super.resetToDefault ();
        
        certificateManager = null;
        
        // Runs after the superclass reset so httpVersion ends as the HTTPS default.
        initialize ();
    }
    
    public void setCertificateManager (Object certificateManager)
        throws IllegalArgumentException
    {
        // Uses the same instance check as the connection, so an object of another class throws
        // IllegalArgumentException and null clears the manager.
        HttpsURLConnection.checkCertificateManager (certificateManager);
        
        this.certificateManager = certificateManager;
    }
    
    private void initialize ()
    {
        httpVersion = getDefaultHttpsVersion ();
    }
    
    private Object certificateManager;
}
