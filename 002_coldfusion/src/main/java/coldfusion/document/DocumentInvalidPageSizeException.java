/*
 * Exception that keeps the page size string passed to its constructor in the public size field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidPageSizeException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	public String size = "";
	
	public DocumentInvalidPageSizeException(String size)
	{
		this.size = size;
	}
}
