/*
 * The public missingFileName can fill a "{missingFileName}" placeholder in NeoException's message
 * text.
 */
package coldfusion.runtime;

/** A template to include or run does not exist. */
public class MissingIncludeException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String missingFileName;
}
