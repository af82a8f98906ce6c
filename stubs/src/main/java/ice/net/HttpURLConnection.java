/*
 * The first call to getInputStream or to any getHeaderField method runs readResponse, and later
 * calls reuse that result, because responseHeaders is set only once the exchange has been read.
 * readResponse builds the request head from the settings' version, Accept-Language list and extra
 * headers, and from the request properties only while still unconnected. It then connects, writes
 * the head and any buffered body, and parses the status line and headers. The body stream stops at
 * Content-Length, decodes chunked transfer, or else runs to the end of the socket's stream; the
 * header lookups turn a failed exchange into null rather than an exception.
 */
package ice.net;

import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyResolver;
import ice.util.net.HeaderMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser engine's HTTP connection (the engine is outside code that no registry
 * serves): one HTTP/1.x request and its response over the socket that createSocket gives, which a
 * subclass may replace. A body written to getOutputStream makes the request a POST.
 */
public class HttpURLConnection extends URLConnection
{
    protected static HttpURLConnectionSettings
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS = new HttpURLConnectionSettings ();
    
    protected static AuthenticationManager globalAuthenticationManager;
    
    protected AuthenticationManager authenticationManager;
    protected ConnectionManager connectionManager;
    
    private final HttpURLConnectionSettings settings;
    private final Proxy proxy;
    private Socket socket;
    private ByteArrayOutputStream requestBody;
    private String statusLine;
    private HeaderMap responseHeaders;
    private InputStream responseBody;
    
    public HttpURLConnection (URL url, HttpURLConnectionSettings httpUrlConnectionSettings)
    {
        super (url);
        
        settings = httpUrlConnectionSettings;
        authenticationManager = settings.getAuthenticationManager ();
        connectionManager = settings.getConnectionManager ();
        
        ProxyResolver proxyResolver = settings.getProxyResolver ();
        
        proxy = proxyResolver == null ? null : proxyResolver.getProxy (url);
    }
    
    /**
     * Kept for the engine's own loads; connections here use the manager of their settings.
     */
    public static void setGlobalAuthenticationManager (AuthenticationManager manager)
    {
        globalAuthenticationManager = manager;
    }
    
    public Proxy getProxy ()
    {
        return proxy;
    }
    
    protected int getDefaultPort ()
    {
        return 80;
    }
    
    /**
     * The address and port are the proxy's when there is one, else the URL's.
     */
    protected Socket createSocket (InetAddress inetAddress, int port)
        throws IOException
    {
        Socket socket = new Socket (inetAddress, port);
        
        socket.setSoTimeout (connectionManager.getSoTimeout ());
        socket.setTcpNoDelay (! connectionManager.isNagleEnabled ());
        
        return socket;
    }
    
    public void connect ()
        throws IOException
    {
        if (! connected)
        {
            int port = url.getPort () == -1 ? getDefaultPort () : url.getPort ();
            
            socket = proxy == null
                ? createSocket (InetAddress.getByName (url.getHost ()), port)
                : createSocket (InetAddress.getByName (proxy.getHost ()), proxy.getPort ());
            connected = true;
        }
    }
    
    public OutputStream getOutputStream ()
    {
        if (requestBody == null)
        {
            requestBody = new ByteArrayOutputStream ();
        }
        
        return requestBody;
    }
    
    public InputStream getInputStream ()
        throws IOException
    {
        readResponse ();
        
        return responseBody;
    }
    
    /**
     * Index 0 is the status line, as in java.net.
     */
    public String getHeaderField (int n)
    {
        HeaderMap headers = responseHeaders ();
        
        return headers == null || n > headers.size () ? null
            : n == 0 ? statusLine : headers.getHeader (n - 1).getValue ();
    }
    
    public String getHeaderFieldKey (int n)
    {
        HeaderMap headers = responseHeaders ();
        
        return headers == null || n == 0 || n > headers.size () ? null
            : headers.getHeader (n - 1).getName ();
    }
    
    public String getHeaderField (String name)
    {
        HeaderMap headers = responseHeaders ();
        
        return headers == null ? null : headers.get (name);
    }
    
    private HeaderMap responseHeaders ()
    {
        try
        {
            readResponse ();
        }
        catch (IOException ioException)
        {
            return null;
        }
        
        return responseHeaders;
    }
    
    /**
     * Sends the request once, then reads the status line and headers, leaving the body to read.
     */
    private synchronized void readResponse ()
        throws IOException
    {
        if (responseHeaders != null)
        {
            return;
        }
        
        // Through a proxy, plain HTTP names the whole URL; HTTPS has tunnelled to the host.
        String file = url.getFile ().isEmpty () ? "/" : url.getFile ();
        HttpRequest request = new HttpRequest
        (
            requestBody == null ? "GET" : "POST",
            proxy != null && "http".equals (url.getProtocol ()) ? url.toExternalForm () : file,
            settings.httpVersion
        );
        
        request.putHeader ("Host", url.getPort () == -1 ? url.getHost ()
            : url.getHost () + ":" + url.getPort ());
        request.putHeader ("Connection", "close");
        
        if (settings.getAcceptLanguageList () != null)
        {
            request.putHeader ("Accept-Language", settings.getAcceptLanguageList ());
        }
        
        HeaderMap headers = settings.getRequestHeaders ();
        
        for (int i = 0; headers != null && i < headers.size (); i++)
        {
            request.putHeader (headers.getHeader (i).getName (), headers.getHeader (i).getValue ());
        }
        
        if (! connected)
        {
            for (Map.Entry<String, List<String>> entry : getRequestProperties ().entrySet ())
            {
                if (entry.getKey () != null)
                {
                    request.putHeader (entry.getKey (), String.join (", ", entry.getValue ()));
                }
            }
        }
        
        if (requestBody != null)
        {
            request.putHeader ("Content-Length", Integer.toString (requestBody.size ()));
        }
        
        connect ();
        
        OutputStream out = socket.getOutputStream ();
        
        out.write (request.getBytes ());
        
        if (requestBody != null)
        {
            requestBody.writeTo (out);
        }
        
        out.flush ();
        
        InputStream in = new BufferedInputStream (socket.getInputStream ());
        
        statusLine = readLine (in);
        
        if (statusLine == null)
        {
            throw new IOException ("no response from " + url);
        }
        
        headers = new HeaderMap ();
        
        for (String line = readLine (in); line != null && ! line.isEmpty (); line = readLine (in))
        {
            int colon = line.indexOf (':');
            
            if (colon > 0)
            {
                headers.add (line.substring (0, colon).trim (), line.substring (colon + 1).trim ());
            }
        }
        
        String length = headers.get ("Content-Length");
        String coding = headers.get ("Transfer-Encoding");
        
        responseBody = new BodyInputStream
        (
            in,
            length == null ? -1 : Long.parseLong (length.trim ()),
            coding != null && coding.trim ().equalsIgnoreCase ("chunked")
        );
        responseHeaders = headers;
    }
    
    /**
     * One line without its CRLF, or null at the end of the stream.
     */
    static String readLine (InputStream in)
        throws IOException
    {
        StringBuilder line = new StringBuilder ();
        int read;
        
        while ((read = in.read ()) != -1 && read != '\n')
        {
            line.append ((char) read);
        }
        
        if (read == -1 && line.length () == 0)
        {
            return null;
        }
        
        int end = line.length ();
        
        return end > 0 && line.charAt (end - 1) == '\r' ? line.substring (0, end - 1)
            : line.toString ();
    }
    
    /**
     * The response body: a given length, chunks, or all up to the end of the stream.
     */
    private static class BodyInputStream extends FilterInputStream
    {
        private final boolean chunked;
        
        /**
         * Bytes left in the body or in the current chunk; -1 reads to the end of the stream.
         */
        private long remaining;
        private boolean lastChunkRead;
        
        BodyInputStream (InputStream in, long length, boolean chunked)
        {
            super (in);
            
            this.chunked = chunked;
            remaining = chunked ? 0 : length;
        }
        
        public int read ()
            throws IOException
        {
            byte[] b = new byte[1];
            
            return read (b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }
        
        public int read (byte[] b, int off, int len)
            throws IOException
        {
            if (chunked && remaining == 0 && ! lastChunkRead)
            {
                // The CRLF that ends the previous chunk comes before the next size line.
                String size = readLine (in);
                
                if (size != null && size.isEmpty ())
                {
                    size = readLine (in);
                }
                
                remaining = size == null ? 0 : Long.parseLong (size.split (";")[0].trim (), 16);
                
                if (remaining == 0)
                {
                    // Skip the trailer up to its empty line.
                    for (String line = readLine (in); line != null && ! line.isEmpty ();
                        line = readLine (in))
                    {
                    }
                    
                    lastChunkRead = true;
                }
            }
            
            if (remaining == 0)
            {
                return -1;
            }
            
            int read = in.read (b, off, remaining < 0 ? len : (int) Math.min (len, remaining));
            
            if (read > 0 && remaining > 0)
            {
                remaining -= read;
            }
            
            return read;
        }
        
        public int available ()
            throws IOException
        {
            return remaining < 0 ? in.available () : (int) Math.min (in.available (), remaining);
        }
    }
}
