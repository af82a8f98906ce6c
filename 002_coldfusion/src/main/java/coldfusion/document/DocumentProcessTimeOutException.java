/*
 * Exception that records, in the public long field timeout, the timeout value passed to its
 * constructor.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentProcessTimeOutException  extends ApplicationException
{
	private static final long serialVersionUID = 1L;
    public long timeout = 0;
	
	public DocumentProcessTimeOutException(long timeout) 
	{
		this.timeout = timeout;		
	}
}
