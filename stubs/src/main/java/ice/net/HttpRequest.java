package ice.net;

import ice.util.net.HeaderMap;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the browser engine's HTTP request head (the engine is outside code that no
 * registry serves): request line and headers, as sent on the wire.
 */
public class HttpRequest
{
    private final String method;
    private final String uri;
    private final String version;
    private final HeaderMap headers = new HeaderMap ();
    
    public HttpRequest (String method, String uri, String version)
    {
        this.method = method;
        this.uri = uri;
        this.version = version;
    }
    
    public void putHeader (String name, String value)
    {
        headers.put (name, value);
    }
    
    public String getMessage ()
    {
        StringBuilder message = new StringBuilder ();
        
        message.append (method).append (' ').append (uri).append (' ').append (version)
            .append ("\r\n");
        
        for (int i = 0; i < headers.size (); i++)
        {
            message.append (headers.getHeader (i).getName ()).append (": ")
                .append (headers.getHeader (i).getValue ()).append ("\r\n");
        }
        
        return message.append ("\r\n").toString ();
    }
    
    public byte[] getBytes ()
    {
        return getMessage ().getBytes (StandardCharsets.ISO_8859_1);
    }
}
