/*
 * Exception that keeps the message passed to it in the public errMsg field; the message is not
 * passed to the superclass constructor.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentRenderException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String errMsg = null;

    public DocumentRenderException(String errMsg) {
        this.errMsg = errMsg;
    }
    
}
