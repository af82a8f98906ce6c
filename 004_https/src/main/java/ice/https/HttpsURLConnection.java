/*
 * Opens HTTPS connections for the ice HTTP stack by swapping the plain socket of the inherited
 * connection for one built by reflection from ice.ssl.SSLSocket. createSocket picks the path. With
 * no proxy it builds the SSL socket directly through getSocket. With a proxy it opens a plain
 * socket, negotiates an HTTP CONNECT tunnel, answers 407 challenges through the authentication
 * manager, and then wraps that socket with getSocketTunnel. Either way the connection's
 * certificate manager is then pushed into the socket by reflection, and the timeout and Nagle
 * settings come from the connection manager. A certificate manager is kept per connection and
 * globally in the HTTPS fallback settings, which the static initializer also installs as the HTTP
 * fallback.
 */
package ice.https;

import ice.debug.Debug;
import ice.net.Authentication;
import ice.net.HttpRequest;
import ice.net.HttpURLConnection;
import ice.net.HttpURLConnectionSettings;
import ice.net.proxy.Proxy;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.net.HeaderMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PROXY_AUTH;

public class HttpsURLConnection extends HttpURLConnection
{
    /**
     * Global HTTPS defaults, created in the static initializer and shared by every connection
     * built with the one-argument constructor, so a change made through
     * setGlobalCertificateManager reaches connections created later.
     */
    protected static HttpsURLConnectionSettings
        FALLBACK_HTTPS_URL_CONNECTION_SETTINGS;
    
    static
    {
        // The SSL classes are looked up by name so this class loads without them; on failure the
        // error is only logged and the fields may stay null, which makes getSocket and
        // getSocketTunnel return null and skips setCertificateManager.
        try
        {
            certificateManagerClass =
                Class.forName ("ice.ssl.CertificateManager");
            sslSocketClass = Class.forName ("ice.ssl.SSLSocket");
        }
        catch (ClassNotFoundException classNotFoundException)
        {
            Debug.ex (classNotFoundException);
        }
        
        // Wraps the inherited HTTP fallback settings in HTTPS settings and stores that one object
        // in both fields, so code reading the HTTP fallback afterwards gets the same HTTPS
        // settings object; its certificate manager starts null.
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS =
            FALLBACK_HTTPS_URL_CONNECTION_SETTINGS =
                new HttpsURLConnectionSettings
                (FALLBACK_HTTP_URL_CONNECTION_SETTINGS);
    }
    
    /**
     * Assigned by the static initializer above; declarations without initializers don't overwrite
     * that value when they are reached.
     */
    private static Class certificateManagerClass;
    private static Class sslSocketClass;
    
    /**
     * Filled lazily by getSSLSocketConstructor and shared by all instances.
     */
    private static Constructor sslSocketConstructor;
    
    public static Object getGlobalCertificateManager ()
    {
        // Reads the manager held in the shared fallback settings, not on any existing connection;
        // connections copy it only when they are constructed.
        return FALLBACK_HTTPS_URL_CONNECTION_SETTINGS.getCertificateManager ();
    }
    
    public static void setGlobalCertificateManager (Object certificateManager)
        throws IllegalArgumentException
    {
        // Validation happens in the settings setter; connections that already exist keep their own
        // copy.
        FALLBACK_HTTPS_URL_CONNECTION_SETTINGS.setCertificateManager
            (certificateManager);
    }
    
    /**
     * Managers travel as Object so this class compiles without ice.ssl; null is accepted and means
     * no manager, and any other value must be an instance of the reflectively loaded
     * CertificateManager class or IllegalArgumentException is thrown.
     */
    protected static void checkCertificateManager (Object certificateManager)
        throws IllegalArgumentException
    {
        if (certificateManager != null)
        {
            if (! certificateManagerClass.isInstance (certificateManager))
            {
                throw new IllegalArgumentException
                (
                    "certificateManager is not an instance of " +
                    "ice.ssl.CertificateManager"
                );
            }
        }
    }
    
    /**
     * Passes the HTTPS fallback with its static HTTPS type, so the overload below runs and copies
     * the global certificate manager into this connection.
     */
    public HttpsURLConnection (URL url)
    {
        // Use global settings.
        
        this (url, FALLBACK_HTTPS_URL_CONNECTION_SETTINGS);
    }
    
    /**
     * Chosen when the caller's settings have the plain HTTP static type; the certificate manager
     * then stays null even if the object is HTTPS settings at run time.
     */
    public HttpsURLConnection
        (URL url, HttpURLConnectionSettings httpUrlConnectionSettings)
    {
        super (url, httpUrlConnectionSettings);
    }
    
    public HttpsURLConnection
        (URL url, HttpsURLConnectionSettings httpsUrlConnectionSettings)
    {
        // The manager is copied at construction, so later changes to the settings object don't
        // reach this connection.
        super (url, httpsUrlConnectionSettings);
        
        setInstanceCertificateManager (httpsUrlConnectionSettings.
            getCertificateManager ());
    }
    
    public Object getInstanceCertificateManager ()
    {
        return certificateManager;
    }
    
    public void setInstanceCertificateManager (Object certificateManager)
        throws IllegalArgumentException
    {
        // Same check as the settings setter, so a value of the wrong class is rejected before it
        // can reach the reflective call in setCertificateManager.
        checkCertificateManager (certificateManager);
        
        this.certificateManager = certificateManager;
    }
    
    /**
     * Creates or returns a socket to a given address and port.
     */
    
    protected Socket createSocket (InetAddress inetAddress, int port)
        throws IOException
    {
        Socket _socket = null;
        // getProxy is inherited; a non-null proxy means the TLS session must run inside a CONNECT
        // tunnel.
        Proxy _proxy = getProxy ();
        
        if (_proxy != null)
        {
            boolean
                _validConnection;
            
            // The socket connection should be made through a tunnel to our
            // proxy host.
            
            _socket = new Socket (inetAddress, port);
            
            // These streams are replaced below whenever the socket is replaced, so they always
            // belong to the current _socket.
            InputStream
                _inputStream = _socket.getInputStream ();
            OutputStream
                _outputStream = _socket.getOutputStream ();
            
            // Check if our port was explicitly set, because that value will be
            // this request's port.
            
            int
                _port = url.getPort ();
            
            // If port wasn't explicitly set, use the default value for the
            // given protocol.
            
            if (_port == -1)
            {
                _port = getDefaultPort ();
            }
            
            // Each pass sends one CONNECT; the loop ends when a 200 arrives or a 407 is given up
            // on, while any other refusal leaves by break instead.
            _validConnection = false;
            
            do
            {
                int
                    _beginIndex,
                    _contentLength,
                    _endIndex,
                    _index;
                
                StringBuffer
                    _stringBuffer;
                
                // CONNECT names the target host and port, not the proxy, so the proxy knows where
                // to tunnel; keep-alive asks it to hold the connection open across a 407 retry.
                HttpRequest
                    _httpRequest = new HttpRequest
                    ("CONNECT", url.getHost () + ":"
                        + Integer.toString (_port), "HTTP/1.0");
                
                _httpRequest.putHeader ("Connection", "keep-alive");
                
                // The proxy's current authentication is read again on each pass, so credentials
                // stored after a 407 are sent on the retry.
                Authentication
                    _proxyAuthentication = _proxy.getAuthentication ();
                
                if (_proxyAuthentication != null)
                {
                    _httpRequest.putHeader ("Proxy-Authorization",
                        _proxyAuthentication.getAuthString ());
                }
                
                _outputStream.write (_httpRequest.getBytes ());
                
                _stringBuffer = new StringBuffer ();
                
                // Reads one byte at a time and never past the blank line, so no TLS bytes that
                // follow a 200 are consumed; example: "HTTP/1.0 200 OK\r\n\r\n" stops at its last
                // \n. EOF also stops it, and an OutOfMemoryError while buffering abandons this
                // reply and sends the CONNECT again on the same socket.
                try
                {
                    // Read up to the end of the response headers.
                    
                    do
                    {
                        int
                            _read;
                        char
                            _char;
                        
                        _stringBuffer.append
                            (_char = (char) (_read = _inputStream.read ()));
                        
                        if (_read == -1)
                        {
                            break;
                        }
                        
                        // Each nested step reads one more byte and falls back to the outer loop on
                        // a mismatch, so only the exact sequence CR LF CR LF ends the headers; a
                        // lone CR, or CR LF followed by text, keeps reading.
                        if (_char == '\r')
                        {
                            _stringBuffer.append
                                (_char = (char) (_read = _inputStream.read ()));
                            
                            if (_read == -1)
                            {
                                break;
                            }
                            
                            if (_char == '\n')
                            {
                                _stringBuffer.append
                                    (_char = (char) (_read = _inputStream.read ()));
                                
                                if (_read == -1)
                                {
                                    break;
                                }
                                
                                if (_char == '\r')
                                {
                                    _stringBuffer.append
                                        (_char = (char) (_read = _inputStream.read ()));
                                    
                                    if (_read == -1 || _char == '\n')
                                    {
                                        // End of message headers.
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    } while (true);
                }
                catch (OutOfMemoryError _outOfMemoryError)
                {
                    // Send the request again.
                    
                    continue;
                }
                
                String
                    _httpResponse = _stringBuffer.toString ();
                
                // Tracing is switched by system properties that are read on every pass; the
                // request is logged only after its reply has been read.
                if (Defs.sysPropertyBoolean
                    ("ice.net.debug.requestHeaders", false) ||
                    Defs.sysPropertyBoolean
                    ("ice.net.debug.all", false))
                {
                    ice.debug.Debug.trace
                    (
                        new StringBuffer ("HTTP request:\r\n").
                        append (_httpRequest.getMessage ()).toString ()
                    );
                }
                if (Defs.sysPropertyBoolean
                    ("ice.net.debug.responseHeaders", false) ||
                    Defs.sysPropertyBoolean
                    ("ice.net.debug.all", false))
                {
                    ice.debug.Debug.trace
                    (
                        new StringBuffer ("HTTP response:\r\n").append
                        (_httpResponse).toString ()
                    );
                }
                
                // The status line is everything before the first CRLF (none if the proxy closed).
                String
                    _statusLine = _httpResponse.substring
                    (0, Math.max (0, _httpResponse.indexOf ("\r\n")));
                
                // A 200 status, signifies a succesful connection.
                
                if (_statusLine.indexOf
                    (Integer.toString (HTTP_OK)) != -1)
                {
                    // If this response followed a proxy authentication,
                    // mark that authentication as confirmed.
                    
                    if (_proxyAuthentication != null)
                    {
                        // A 200 proves the credentials work, so they are marked confirmed, and a
                        // confirmed authentication is never dropped as bad in the 407 branch.
                        if (! _proxyAuthentication.isConfirmed ())
                        {
                            _proxyAuthentication.setConfirmed (true);
                        }
                        
                        if (_proxyAuthentication.isVolatile ())
                        {
                            // We won't use this authentication again.
                            // Therefore, we clear it now.
                            
                            _proxy.setAuthentication (null);
                        }
                    }
                    
                    // Ends the loop; the socket now carries raw bytes to the target and is wrapped
                    // for TLS after the loop.
                    _validConnection = true;
                }
                else if (_statusLine.indexOf
                    (Integer.toString (HTTP_PROXY_AUTH)) == -1)
                {
                    // 403 or any other refusal: no tunnel.
                    _socket.close ();
                    
                    // Leaves the do loop with the socket closed; an empty status line from an
                    // early EOF also lands here.
                    break;
                }
                else if (_statusLine.indexOf
                    (Integer.toString (HTTP_PROXY_AUTH)) != -1)
                {
                    // Reached only for a status line containing 407.
                    Vector
                        _proxyAuthenticateList;
                    
                    _proxyAuthenticateList = new Vector ();
                    
                    // Each search starts at the end of the previous header's line, so every
                    // Proxy-Authenticate header is collected in order; example:
                    // "Proxy-Authenticate: Basic realm=\"p\"\r\n" adds the value Basic realm="p".
                    // The loop stops when no further match is found.
                    _index = 0;
                    _beginIndex = 0;
                    _endIndex = 0;
                    
                    do
                    {
                        if ((_index = _httpResponse.indexOf
                            ("Proxy-Authenticate", _endIndex)) != -1)
                        {
                            _beginIndex = _httpResponse.indexOf
                                (":", _index);
                            _endIndex = _httpResponse.indexOf
                                ("\r\n", _beginIndex);
                            
                            _proxyAuthenticateList.add
                            (
                                new HeaderMap.Header
                                (
                                    "Proxy-Authenticate",
                                    _httpResponse.substring
                                        (_beginIndex + 1, _endIndex).trim ()
                                )
                            );
                        }
                    } while (_index != -1);
                    
                    HeaderMap.Header[]
                        _proxyAuthenticateHeaders;
                    
                    // The manager takes an array, so the Vector is copied into one sized to the
                    // headers found, which may be empty.
                    _proxyAuthenticateHeaders =
                        new HeaderMap.Header
                        [_proxyAuthenticateList.size ()];
                    
                    _proxyAuthenticateList.copyInto
                        (_proxyAuthenticateHeaders);
                    
                    // Let the authentication manager know that we received a
                    // proxy authorization challenge.
                    // 
                    // Check to see if this bad authentication needs to be
                    // removed.
                    
                    Authentication
                        _tempAuthentication = null,
                        _badProxyAuthentication = _proxy.getAuthentication ();
                    
                    // The challenge is keyed to the proxy's own URL with path /, so the manager
                    // files the credentials under the proxy rather than the target; a malformed
                    // proxy URL is only logged and leaves _tempAuthentication null.
                    try
                    {
                        _proxyAuthentication = _tempAuthentication =
                            authenticationManager.extractAuthentication
                            (
                                new URL
                                (
                                    _proxy.getProtocol (),
                                    _proxy.getHost (),
                                    _proxy.getPort (),
                                    "/"
                                ),
                                null,
                                _proxyAuthenticateHeaders
                            );
                    }
                    catch (MalformedURLException exception)
                    {
                        Debug.ex (exception);
                    }
                    
                    // Stores the new credentials on the proxy so the next pass sends them.
                    if (_proxyAuthentication != null)
                    {
                        _proxy.setAuthentication (_proxyAuthentication);
                    }
                    
                    // _badProxyAuthentication is what this 407 rejected; if a 200 never confirmed
                    // it and it isn't mid-exchange, it is dropped from the manager and from the
                    // proxy.
                    if (_badProxyAuthentication != null &&
                        ! _badProxyAuthentication.isConfirmed ())
                    {
                        if (! _badProxyAuthentication.inProgress ())
                        {
                            authenticationManager.
                                removeBadAuthentication
                                (_badProxyAuthentication);
                            
                            // Clear this request's usage of the proxy
                            // authentication as well.
                            
                            _proxy.setAuthentication (null);
                        }
                    }
                    
                    // A new authentication that hasn't given up means another CONNECT follows;
                    // before that, the socket must be fresh or the 407 body drained, so the next
                    // read starts at the next status line.
                    if (_tempAuthentication != null &&
                        (! _tempAuthentication.giveUp ()))
                    {
                        // Retry the login, reusing the connection if the
                        // proxy keeps it alive and draining the response
                        // body first.
                        
                        boolean
                            _keepAlive = false;
                        
                        // Keep-alive is detected from the Connection header, then from
                        // Proxy-Connection; example: "Proxy-Connection: Keep-Alive" matches
                        // because both sides are lowercased.
                        _beginIndex = _httpResponse.indexOf ("Connection");
                        
                        if (_beginIndex != -1)
                        {
                            _endIndex = _httpResponse.indexOf
                                ("\r\n", _beginIndex);
                            
                            _keepAlive = (_httpResponse.substring
                                (_beginIndex, _endIndex).toLowerCase ().
                                indexOf ("Keep-Alive".toLowerCase ())
                                != -1);
                        }
                        
                        if (! _keepAlive)
                        {
                            _beginIndex = _httpResponse.indexOf
                                ("Proxy-Connection");
                            
                            if (_beginIndex != -1)
                            {
                                _endIndex = _httpResponse.indexOf
                                    ("\r\n", _beginIndex);
                                
                                _keepAlive = (_httpResponse.substring
                                    (_beginIndex, _endIndex).toLowerCase ().
                                    indexOf ("Keep-Alive".toLowerCase ())
                                    != -1);
                            }
                        }
                        
                        if (! _keepAlive)
                        {
                            // No keep-alive. Connection should be closed.
                            // Open up a new socket.
                            
                            _socket = new Socket (inetAddress, port);
                            
                            // The new streams replace the old ones so the next CONNECT is written
                            // to and read from the new socket.
                            _inputStream = _socket.getInputStream ();
                            _outputStream = _socket.getOutputStream ();
                        }
                        else
                        {
                            // With keep-alive the 407 body must be drained, and Content-Length
                            // says exactly how many bytes to skip.
                            _beginIndex = _httpResponse.indexOf
                                ("Content-Length");
                            
                            if (_beginIndex != -1)
                            {
                                _endIndex = _httpResponse.indexOf
                                    ("\r\n", _beginIndex);
                                
                                // Takes the text between the colon and the line end; example:
                                // "Content-Length: 10000" gives 10000.
                                _contentLength = Integer.parseInt
                                (
                                    _httpResponse.substring
                                    (
                                        _httpResponse.indexOf
                                            (":", _beginIndex) + 1,
                                        _endIndex
                                    ).trim ()
                                );
                                
                                byte[]
                                    _bytes = new byte[4096 * 1];
                                
                                int
                                    _bytesRead = 0;
                                
                                // Each read asks for at most the remaining count or the 4096-byte
                                // buffer; with 10000 bytes the reads ask for 4096, 4096 and 1808,
                                // so no byte of a later response is taken.
                                while (_bytesRead != _contentLength)
                                {
                                    int
                                        _read = _inputStream.read
                                        (
                                            _bytes,
                                            0,
                                            Math.min
                                            (
                                                _contentLength - _bytesRead,
                                                _bytes.length
                                            )
                                        );
                                    
                                    // An early EOF means the proxy dropped the connection, so the
                                    // retry goes out on a new socket.
                                    if (_read == -1)
                                    {
                                        // The proxy closed the connection. Open up a new
                                        // socket.
                                        
                                        _socket.close ();
                                        
                                        _socket = new Socket (inetAddress, port);
                                        
                                        _inputStream = _socket.getInputStream ();
                                        _outputStream = _socket.getOutputStream ();
                                        
                                        break;
                                    }
                                    
                                    _bytesRead += _read;
                                }
                            }
                            else
                            {
                                // Without Content-Length, only the bytes available right now are
                                // skipped.
                                _inputStream.read (new byte
                                    [_inputStream.available ()]);
                            }
                        }
                    }
                    else
                    {
                        // We will accept this response without further processing.
                        
                        if (_tempAuthentication != null)
                        {
                            // This login attempt failed. Remove it from the
                            // authentication manager.
                            
                            authenticationManager.removeAuthentication
                                (_tempAuthentication);
                            
                            // Clears the proxy's copy only when the failed login was for the
                            // proxy.
                            if (_tempAuthentication.isProxyAuth ())
                            {
                                // Proxy authentication can also be removed now.
                                
                                _proxy.setAuthentication (null);
                            }
                        }
                        
                        // Ends the loop so no further CONNECT is sent.
                        _validConnection = true;
                    }
                }
            } while (! _validConnection);
            
            // Layers TLS over the tunnel and passes it the URL's host, since the plain socket
            // leads to the proxy, not the target.
            _socket = getSocketTunnel (_socket, getURL ().getHost ());
        }
        else
        {
            // Direct case: the SSL socket connects by itself, and it is null if ice.ssl.SSLSocket
            // could not be loaded.
            _socket = getSocket (inetAddress, port);
        }
        
        // Hand the certificate manager to the SSL socket.
        
        setCertificateManager (_socket);
        
        // Applied after TLS wrapping so the settings land on the socket actually returned;
        // TCP_NODELAY is on exactly when Nagle is disabled.
        _socket.setSoTimeout (connectionManager.getSoTimeout ());
        _socket.setTcpNoDelay (! connectionManager.isNagleEnabled ());
        
        return _socket;
    }
    
    /**
     * Used by createSocket when the URL gives no explicit port.
     */
    protected int getDefaultPort ()
    {
        // Return the default HTTPS port.
        
        return 443;
    }
    
    /**
     * Builds the SSL socket through its (InetAddress, int) constructor, which connects directly,
     * and returns null when that constructor is unavailable.
     */
    protected Socket getSocket (InetAddress inetAddress, int port)
        throws IOException
    {
        Socket
            _socket = null;
        
        Constructor
            _constructor;
        
        if ((_constructor = getSSLSocketConstructor ()) != null)
        {
            Object[]
                _arguments;
            
            _arguments = new Object[2];
            _arguments[0] = inetAddress;
            // Reflective arguments are objects, so the port is boxed and the constructor's int
            // parameter unboxes it.
            _arguments[1] = new Integer (port);
            
            try
            {
                _socket = (Socket) (_constructor.newInstance (_arguments));
            }
            catch (InvocationTargetException _invocationTargetException)
            {
                // Exceptions thrown inside the SSL socket constructor, such as connect failures,
                // are rethrown as they are, cast to IOException.
                throw (IOException) (_invocationTargetException.getTargetException ());
            }
            catch (Exception _exception)
            {
                // Any other reflective failure, such as an access or instantiation error, is
                // logged and reported as an ICEException.
                Debug.ex (_exception);
                
                throw new ICEException (1, 3, 8);
            }
        }
        
        return _socket;
    }
    
    /**
     * Wraps an already connected socket in an SSL socket through the (Socket, String) constructor,
     * passing the given host; returns null when the SSL class isn't loaded.
     */
    protected Socket getSocketTunnel (Socket socket, String hostString)
        throws IOException
    {
        Socket
            _socket = null;
        
        if (sslSocketClass != null)
        {
            Class[]
                _parameterTypes;
            
            _parameterTypes = new Class[2];
            _parameterTypes[0] = Socket.class;
            _parameterTypes[1] = String.class;
            
            Object[]
                _arguments;
            
            _arguments = new Object[2];
            _arguments[0] = socket;
            _arguments[1] = hostString;
            
            try
            {
                // The constructor is looked up on each call rather than cached; every failure,
                // including one thrown by the constructor, becomes the same ICEException without
                // logging.
                _socket = (Socket)
                    (sslSocketClass.getConstructor (_parameterTypes).
                        newInstance (_arguments));
            }
            catch (Exception _exception)
            {
                // Some other error occurred. Bail.
                
                throw new ICEException (1, 3, 8);
            }
        }
        
        return _socket;
    }
    
    /**
     * Caches the (InetAddress, int) constructor in a static field on first success; after a failed
     * lookup the field stays null and the lookup is tried again on the next call.
     */
    private Constructor getSSLSocketConstructor ()
    {
        if (sslSocketConstructor == null && sslSocketClass != null)
        {
            try
            {
                sslSocketConstructor = sslSocketClass.getConstructor
                (
                    InetAddress.class, int.class
                );
            }
            catch (NoSuchMethodException noSuchMethodException)
            {
                Debug.ex (noSuchMethodException);
            }
        }
        
        return sslSocketConstructor;
    }
    
    /**
     * Passes the per-connection manager to the socket's setCertificateManager by reflection, so
     * this class needs no compile-time link to ice.ssl; nothing happens without a manager or the
     * SSL class, and failed calls are only logged.
     */
    private void setCertificateManager (Socket socket)
    {
        if (certificateManager != null && sslSocketClass != null)
        {
            try
            {
                Defs.getMethod
                    (
                        sslSocketClass,
                        "setCertificateManager",
                        new Class[]{certificateManagerClass}
                    ).invoke (socket, new Object[]{certificateManager});
            }
            catch (IllegalAccessException illegalAccessException)
            {
                Debug.ex (illegalAccessException);
            }
            catch (InvocationTargetException invocationTargetException)
            {
                Debug.ex (invocationTargetException);
            }
        }
    }
    
    /**
     * Per-connection manager, checked by setInstanceCertificateManager; null means none is handed
     * to the socket.
     */
    protected Object certificateManager;
}
