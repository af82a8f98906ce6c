/*
 * Holds the status and header fields of an HTTP response. The package-private status constructor
 * creates an empty header that callers fill with setProperty. printToStream then writes an
 * HTTP/1.1 status line, the fields and a blank line. The stream constructor instead reads bytes up
 * to the blank line and parses them with HeaderTokenizer, accepting only HTTP/1.1 with status 100,
 * 200 or 500.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** This class encapsulates and HTTP response header.
 */
public final class HttpResponseHeader implements HttpConstants,HttpRequestHeaderConstants,MessageKeys {
	private int status;

	private String statusStr;

	private Hashtable headers;

	private static final byte[] EOL={'\r','\n'};

	HttpResponseHeader(int status) {
		this.status=status;
		// The reason phrase is derived from the code: 200 gives "OK", and any code not listed,
		// such as 404, gives "OTHER".
		statusStr=getStatusString(status);
		headers=new Hashtable();
	}

	/** Constructor
	 * @param is The InputStream from which to read the response.
	 * @throws IOException Thrown if an I/O error occurs while reading
	 * the header or an error is encountered while parsing the header.
	 */
	public HttpResponseHeader(InputStream is) throws IOException {
		headers=new Hashtable();
		int curByte=0;
		int eolCount=0;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		while(true){
			curByte=(byte)is.read();
			// A byte value of -1 means the stream ended before the header was complete.
			if(curByte==-1)
				throw new IOException(Messages.getString("HTTPRESPONSEHEADER_CONSTRUCTOR"));
			baos.write(curByte);
			// The count is raised before the test below, so the loop breaks once four CR or LF
			// bytes have arrived in a row. For a CRLF header that is the closing CR LF CR LF, and
			// the body after it stays unread in is.
			if(curByte=='\r'||curByte=='\n'){
				eolCount++;
			}
			else
				eolCount=0;
			if(eolCount==4)
				break;
		}
		parseHeader(baos.toString());
	}

	private String getStatusString(int status){
		switch(status){
		case 100:
			return "Continue";
		case 200:
			return "OK";
		case 500:
			return "Internal Server Error";
		default:
			return "OTHER";
		}
	}

	/** Accessor for the HTTP status component of the header.
	 * @return An int indicating the HTTP status of this header.
	 */
	public int getStatus() {
		return status;
	}

	/** Set a property to contain a given value.
	 * @param propertyName A String containing the name of the property to set.
	 * @param propertyValue A String containing the value to assign to the
	 * specified property name.
	 */
	public void setProperty(String propertyName,String propertyValue) {
		headers.put(propertyName,propertyValue);
	}

	/** Return the value of a named property.
	 * @param propertyName A String containing the name of the property whose
	 * value is to be retrieved.
	 * @return A String containing the value of the property, or 'null'
	 * if there is no property having the specified key.
	 */
	public String getProperty(String propertyName) {
		return (String)headers.get(propertyName);
	}

	/** Write this header to a given stream.
	 * @param ps The PrintStream to which to print this header.
	 * @throws IOException Thrown if an I/O error occurs while writing
	 * to the stream.
	 */
	public void printToStream(PrintStream ps) throws IOException {
		String statusLine="HTTP/1.1 "+status+' '+statusStr;

		ps.print(statusLine);
		ps.write(EOL);

		Enumeration en=headers.keys();
		while(en.hasMoreElements()){
			String key=(String)en.nextElement();
			String value=(String)headers.get(key);
			ps.print(key+": "+value);
			ps.write(EOL);
		}

		ps.write(EOL);
	}

	/** Parse an HTTP header from a given string.
	 * @param headerStr The header to be parsed.
	 * @throws IOException Thrown if an error is encountered while parsing
	 * the header.
	 */
	private void parseHeader(String headerStr) throws IOException {
		HeaderTokenizer t=new HeaderTokenizer(headerStr);
		String versionStr=t.getStringToWS();
		// The local statusStr holds the numeric code text, while this.statusStr receives the
		// reason phrase. For "HTTP/1.1 200 OK" this gives version "HTTP/1.1", code "200" and
		// phrase "OK".
		String statusStr=t.getStringToWS();
		this.statusStr=t.getStringToEOL();
		// The version must match "HTTP/1.1" exactly, including case.
		if(!versionStr.equals(HTTP_1_1))
			throw new IOException(Messages.getString("HTTPRESPONSEHEADER_PARSEHEADER_1")+" "+versionStr);
		try {
			status=Integer.parseInt(statusStr);
		} catch(NumberFormatException e) {
			throw new IOException(Messages.getString("HTTPRESPONSEHEADER_PARSEHEADER_2")+" "+e.getMessage());
		}
		// Any other code, even a valid HTTP one such as 404, is rejected before the fields are
		// read.
		if(status!=200&&status!=100&&status!=500)
			throw new IOException(Messages.getString("HTTPRESPONSEHEADER_PARSEHEADER_3"));
		while(t.hasMorePairs()){
			t.getHeaderPair(headers);
		}
	}

}
