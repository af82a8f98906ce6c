/*
 * Exception that keeps the orientation string passed to its constructor, and also exposes the two
 * names landscape and portrait as public instance fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidOrientationException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
    public String orientation = "";
	public final String landscapeorientation = "landscape";
	public final String portraitorientation = "portrait";
	
	public DocumentInvalidOrientationException(String orientation)
	{
		this.orientation = orientation;
	}
}
