/*
 * Represents the start line and header fields of an HTTP request in two ways. On the receiving
 * side, the stream constructor reads bytes up to the blank line and hands the text to
 * HeaderTokenizer, which fills method, path, version and the headerPairs table. verifyHeader then
 * checks that the request is a POST to /JNBDispatcher with an accepted SOAPAction. On the sending
 * side, the other constructor fills headerPairs with fixed SOAP headers, and printToStream writes
 * a POST request line followed by those fields. The body is neither read nor written here.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.soap.SOAPNamespaceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

/** This class encapsulates the HTTP header received as part of an
 * HTTP request. The remainder of the request is processed elsewhere.
 */
public final class HttpRequestHeader implements HttpRequestHeaderConstants,SOAPNamespaceConstants,MessageKeys {
	private int method;
	private String path;
	private String version;
	/**
	 * Maps header name to value. Keys are matched exactly, so lookups through getHeaderValue are
	 * case-sensitive.
	 */
	Hashtable headerPairs=new Hashtable();

	/**
	 * The CRLF pair ends every line. It is written as raw bytes, so the platform line separator
	 * never enters the output.
	 */
	private static final byte[] EOL={'\r','\n'};

	// ---------------------------- constructors ---------------------------

	/** Constructor
	 * @param is The InputStream from which to collect the remaining
	 * part of the header.
	 * @throws IOException Thrown if an I/O error occurs while reading
	 * the header.
	 */
	public HttpRequestHeader(InputStream is) throws IOException {
		// read the header
		readHeader(is);
	}

	/** Constructor
	 * @param contentLength The length of the content to be sent as
	 * part of the request.
	 * @param soapAction The WSDL method requested in this message.
	 * @param urlPath The path used in the request line.
	 * @param hostName The server to which this request is being sent.
	 * @param portNumber The port on the target server to which this request
	 * is being sent.
	 */
	public HttpRequestHeader(int contentLength,String soapAction,String urlPath,String hostName,int portNumber) {
		// Only path is set; method and version keep their defaults, and printToStream always
		// writes POST with HTTP_1_1 regardless.
		path=urlPath;

		headerPairs.put("User-Agent","Mozilla/4.0+(compatible; MSIE 6.0; Windows 5.1.2600.0; MS .NET Remoting; MS .NET CLR 1.1.4322.573 )");
		headerPairs.put("Content-Type","text/xml; charset=\"utf-8\"");
		// The soapAction argument is appended after the fixed namespace prefix and a '#', and the
		// whole value is wrapped in double quotes.
		headerPairs.put("SOAPAction","\"http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare#"+soapAction+"\"");
		// The length must match the number of body bytes the caller writes after the header.
		headerPairs.put("Content-Length",String.valueOf(contentLength));
		// Host carries both the name and the port, for example "server:8085".
		headerPairs.put("Host",hostName+":"+portNumber);
	}

	// ------------------------------ public methods ----------------------------

	/** Write the HTTP header to the specified stream.
	 * @param os The OutputStream to which to print the header.
	 * @throws IOException Thrown if any communications errors occur.
	 */
	public void printToStream(OutputStream os) throws IOException {
		// print the request line
		String requestLine="POST "+path+" "+HTTP_1_1;
		// The PrintStream is not closed, so os stays open for the body the caller writes next.
		PrintStream ps=new PrintStream(os);
		ps.print(requestLine);
		ps.write(EOL);

		// print the rest of the header, if any
		Enumeration en=headerPairs.keys();
		// Hashtable enumeration order is unspecified, so the fields come out in no fixed order.
		while(en.hasMoreElements()){
			String key=(String)en.nextElement();
			String value=(String)headerPairs.get(key);
			ps.print(key+": "+value);
			ps.write(EOL);
		}

		// print the final end-of-line indicator
		ps.write(EOL);
	}

    /** Reads an HTTP header from the specified InputStream
     * and parses it. Reading and parsing are done in order to be
     * able to tell the content length and use it to read the raw binary portion
     * that follows.
     * @param is The InputStream from which to read the HTTP header.
     */
    public void readHeader(InputStream is) throws IOException
    {
        // read up to four consecutive end-of-line characters
        int curChar = 0;
        // eolCount counts consecutive CR or LF bytes, and any other byte resets it to zero. The
        // loop therefore ends on the fourth in a row, which for a CRLF-terminated header is the CR
        // LF CR LF that closes it.
        int eolCount = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while (true)
        {
            // init the current char value
            curChar = (byte) is.read();
            // The stream ended before the blank line was seen, and this is reported as a
            // SocketException.
            if (curChar == -1)
            {
                throw new SocketException(); // finish the thread run
            }

            // collect the current char
            os.write(curChar);
            
            // check if an EOL char was received
            if ((curChar == '\r') || (curChar == '\n'))
            {
                // Trace for the closing CR LF CR LF: the count goes 0, 1, 2, 3 over the first
                // three bytes. The fourth byte finds 3 and breaks, after it has already been
                // written to os.
                if (eolCount == 3)
                {   
                    break;
                }
                eolCount++;
            }
            else
            {
                eolCount = 0;
            }
        }

        // parse the header
        parseHeader(os.toString());
    }
    
	// ---------------------------- private methods --------------------------

    /** Parses a header that has just been read from an InputStream.
     * @param headerString The header to be parsed.
     */
    void parseHeader(String headerString) {
        HeaderTokenizer t=new HeaderTokenizer(headerString);
        // Tokens are read in request-line order: method, path, then the rest of the line as
        // version. Any method word other than exactly POST, lower-case "post" included, becomes
        // HTTP_OTHER.
        if(t.getStringToWS().equals("POST"))
            method=HTTP_POST;
        else
            method=HTTP_OTHER;
        path=t.getStringToWS();
        version=t.getStringToEOL();
        // Pairs are added to the existing table, so a second readHeader on the same object merges
        // its fields with the first.
        while(t.hasMorePairs()){
            t.getHeaderPair(headerPairs);
        }
    }

	/** Verify that this header specifies a POST request to the dispatcher
	 * path with a valid SOAPAction header.
	 * @throws SerializationException Thrown if the header is not valid.
	 */
	public void verifyHeader() throws SerializationException {
		// The checks run in order and throw on the first failure: method, exact path, presence of
		// SOAPAction, its quoted namespace prefix, then the dispatcher name that follows the
		// prefix.
		if(getMethod()!=HTTP_POST)
			throw new SerializationException(Messages.getString("HTTPREQUESTHEADER_VERIFYHEADER_1"));
		if(!getPath().equals("/JNBDispatcher"))
			throw new SerializationException(Messages.getString("HTTPREQUESTHEADER_VERIFYHEADER_2")+" "+"/JNBDispatcher");
		String soapAction=getHeaderValue("SOAPAction");
		if(soapAction==null)
			throw new SerializationException(Messages.getString("HTTPREQUESTHEADER_VERIFYHEADER_3"));
		if(!soapAction.startsWith("\"http://schemas.microsoft.com/clr/nsassem/"))
			throw new SerializationException(Messages.getString("HTTPREQUESTHEADER_VERIFYHEADER_4"));
		// The prefix, including the opening quote, is removed so the rest can be matched against
		// the two accepted names. Anything after JNBShare, such as '#method"', is allowed.
		soapAction=soapAction.substring("\"http://schemas.microsoft.com/clr/nsassem/".length());
		if(!soapAction.startsWith("com.jalvivik.jnbcore.IJNBDispatcher/JNBShare")&&!
				soapAction.startsWith("com.jalvivik.jnbcore.JNBDispatcher/JNBShare"))
			throw new SerializationException(Messages.getString("HTTPREQUESTHEADER_VERIFYHEADER_5"));
	}

	/** Return the HTTP method requested in the header.
	 * @return The HTTP method requested.
	 */
	public int getMethod() {
		return method;
	}

	/** Accessor for the path component of the header.
	 * @return A String containing the path component.
	 */
	public String getPath() {
		return path;
	}

	/** Return the value of a header field that has the specified key.
	 * @param key A String specifying the header key.
	 * @return A String containing the value of the header at the specified
	 * key, or possibly 'null' if that key was not specified in the header.
	 */
	public String getHeaderValue(String key) {
		return (String)headerPairs.get(key);
	}

	/** Return a String representation of this header.
	 * @return A String representation of this header.
	 */
	public String toString() {
		// Builds a display string with LF line endings, not the wire format; the field order
		// follows the Hashtable enumeration.
		String str="";
		str+="Method: ";
		if(method==HTTP_POST)
			str+="POST";
		else
			str+="Other";
		str+='\n';
		str+="Path: "+path+'\n';
		str+="Version: "+version+'\n';
		Enumeration en=headerPairs.keys();
		while(en.hasMoreElements()){
			String key=(String)en.nextElement();
			String value=(String)headerPairs.get(key);
			str+=key+": "+value+'\n';
		}
		return str;
	}

}
