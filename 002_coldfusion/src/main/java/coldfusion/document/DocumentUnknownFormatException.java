/*
 * Exception that stores the format string passed to its constructor in the public format field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentUnknownFormatException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
    public String format = "";
	
	public DocumentUnknownFormatException(String format)
	{
		this.format = format;
	}
}
