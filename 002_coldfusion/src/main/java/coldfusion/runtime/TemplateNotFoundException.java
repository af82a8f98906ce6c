/*
 * An ApplicationException that keeps the missing template's name in a public field set by its
 * constructor.
 */
package coldfusion.runtime;

/** The requested template does not exist. */
public class TemplateNotFoundException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String templateName;

    public TemplateNotFoundException(String templateName) {
        this.templateName = templateName;
    }
}
