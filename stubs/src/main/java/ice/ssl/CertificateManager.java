package ice.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the browser engine's certificate manager (the engine is outside code that no
 * registry serves), on javax.net.ssl: servers are trusted when their certificate chain leads to a
 * certificate in the given key store.
 */
public class CertificateManager
{
    private final SSLSocketFactory socketFactory;
    
    public CertificateManager (KeyStore trustedCertificates)
        throws GeneralSecurityException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance
            (TrustManagerFactory.getDefaultAlgorithm ());
        
        trustManagerFactory.init (trustedCertificates);
        
        SSLContext context = SSLContext.getInstance ("TLS");
        
        context.init (null, trustManagerFactory.getTrustManagers (), null);
        socketFactory = context.getSocketFactory ();
    }
    
    public SSLSocketFactory getSocketFactory ()
    {
        return socketFactory;
    }
}
