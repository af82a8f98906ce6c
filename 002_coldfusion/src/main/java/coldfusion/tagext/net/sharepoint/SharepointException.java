package coldfusion.tagext.net.sharepoint;

import coldfusion.runtime.ApplicationException;

/**
 * Common base type for every exception nested in SharepointExceptions.
 */
public class SharepointException extends ApplicationException{
         /**
     * Constructor : SharepointException
     */
    public SharepointException(){

    }

    /**
     * Constructor : SharepointException
     *
     * @param t the cause
     */
    public SharepointException(Throwable t){
        super(t);
    }
}
