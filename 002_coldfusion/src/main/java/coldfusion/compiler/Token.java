/*
 * Carries one token's kind, text, and start and end positions. next and specialToken link it to
 * other tokens; for a string token the lexer stores the opening quote in specialToken.
 */
package coldfusion.compiler;

/**
 * A token of the CFML source: its kind, text and position (lines and columns from 1).
 */
public class Token {
    public int kind;
    public int beginLine, beginColumn, endLine, endColumn;
    public String image;
    public Token next;
    public Token specialToken;

    public Token() {
    }

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    /**
     * The image is left null.
     */
    public static Token newToken(int kind) {
        return new Token(kind, null);
    }

    /** A token of the same kind and place, so that a synthesized name reports the source line. */
    public static Token copyToken(Token t) {
        // Only kind, image and the four position fields are copied; next and specialToken stay
        // null on the copy.
        Token copy = new Token(t.kind, t.image);
        copy.beginLine = t.beginLine;
        copy.beginColumn = t.beginColumn;
        copy.endLine = t.endLine;
        copy.endColumn = t.endColumn;
        return copy;
    }

    public String toString() {
        return image;
    }
}
