/*
 * ParseException for internal errors that carries a detail text. The Throwable constructor records
 * the cause both as rootCause and as the standard cause, and uses its string form as detail.
 */
package coldfusion.compiler;

/**
 * A state the translator should never reach.
 */
public class CompilerInternalException extends ParseException {
    public String detail;

    public CompilerInternalException(String detail) {
        super((Token) null);
        this.detail = detail;
    }

    /**
     * This constructor leaves detail null.
     */
    public CompilerInternalException(Token t) {
        super(t);
    }

    public CompilerInternalException(Throwable cause) {
        super((Token) null);
        rootCause = cause;
        initCause(cause);
        this.detail = String.valueOf(cause);
    }
}
