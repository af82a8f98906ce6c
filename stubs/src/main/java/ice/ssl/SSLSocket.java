package ice.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the browser engine's TLS socket (the engine is outside code that no registry
 * serves), on javax.net.ssl. TLS is laid over a connected socket at the first read or write, so a
 * certificate manager set after construction decides whom to trust; without one the JDK's default
 * trust store does. The server's certificate must name the host.
 */
public class SSLSocket extends Socket
{
    private final Socket socket;
    private final String host;
    private CertificateManager certificateManager;
    private javax.net.ssl.SSLSocket sslSocket;
    
    public SSLSocket (InetAddress inetAddress, int port)
        throws IOException
    {
        this (new Socket (inetAddress, port), inetAddress.getHostName ());
    }
    
    /**
     * For a socket already connected, e.g. tunnelled through a proxy, to the named host.
     */
    public SSLSocket (Socket socket, String host)
    {
        this.socket = socket;
        this.host = host;
    }
    
    public void setCertificateManager (CertificateManager certificateManager)
    {
        this.certificateManager = certificateManager;
    }
    
    public InputStream getInputStream ()
        throws IOException
    {
        return sslSocket ().getInputStream ();
    }
    
    public OutputStream getOutputStream ()
        throws IOException
    {
        return sslSocket ().getOutputStream ();
    }
    
    public void setSoTimeout (int timeout)
        throws SocketException
    {
        socket.setSoTimeout (timeout);
    }
    
    public void setTcpNoDelay (boolean on)
        throws SocketException
    {
        socket.setTcpNoDelay (on);
    }
    
    public synchronized void close ()
        throws IOException
    {
        (sslSocket == null ? socket : sslSocket).close ();
    }
    
    private synchronized javax.net.ssl.SSLSocket sslSocket ()
        throws IOException
    {
        if (sslSocket == null)
        {
            SSLSocketFactory factory = certificateManager == null
                ? (SSLSocketFactory) SSLSocketFactory.getDefault ()
                : certificateManager.getSocketFactory ();
            javax.net.ssl.SSLSocket layered = (javax.net.ssl.SSLSocket) factory.createSocket
                (socket, host, socket.getPort (), true);
            SSLParameters parameters = layered.getSSLParameters ();
            
            parameters.setEndpointIdentificationAlgorithm ("HTTPS");
            layered.setSSLParameters (parameters);
            layered.startHandshake ();
            sslSocket = layered;
        }
        
        return sslSocket;
    }
}
