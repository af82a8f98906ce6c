/*
 * A NeoException whose getType always answers "Template"; the rootCause constructor hands the
 * underlying failure to NeoException.
 */
package coldfusion.runtime;

/** An error in a CFML template's code (cfcatch type "Template"). */
public class TemplateException extends NeoException {
    private static final long serialVersionUID = 1L;

    public TemplateException() {
        super();
    }

    public TemplateException(Throwable rootCause) {
        super(rootCause);
    }

    public String getType() {
        return "Template";
    }
}
