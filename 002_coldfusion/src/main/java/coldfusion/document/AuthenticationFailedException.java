/*
 * Application exception whose only extra data is the URL passed to its constructor, kept in the
 * public url field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

import java.net.URL;

public class AuthenticationFailedException extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public URL url = null;
	public AuthenticationFailedException(URL url) {
		super();
		this.url = url;
	}
}
