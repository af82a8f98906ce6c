/*
 * Exception that stores the src value passed to its constructor in the public src field, which may
 * be null.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidSrcException  extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	
	public String src;
	
	public DocumentInvalidSrcException(String src)
	{
		this.src = src;
	}
}
