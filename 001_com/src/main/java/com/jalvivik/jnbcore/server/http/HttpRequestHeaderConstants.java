package com.jalvivik.jnbcore.server.http;

/** Constants used primarily by HttpRequestHeader.
 */
public interface HttpRequestHeaderConstants {
	/** This constant identifies a request other than POST. */
	public static final int HTTP_OTHER=0;
	/** This constant identifies a POST request. */
	public static final int HTTP_POST=1;
	/** Default HTTP protocol version in requests. */
	public static final String HTTP_1_1="HTTP/1.1";
}
