package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * The cfdocument tag. The document engine it drives (coldfusion.document's processor on the
 * browser engine) is not part of this build, so the tag reports that instead of rendering.
 */
public class DocumentTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    public int doStartTag() throws JspException {
        onTagStart();
        throw new DocumentEngineNotAvailableException();
    }

    /** No document engine is installed. */
    public static class DocumentEngineNotAvailableException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
