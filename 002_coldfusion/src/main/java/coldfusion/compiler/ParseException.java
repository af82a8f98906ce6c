/*
 * Line and column come from the error token when one is set, and from the public fields otherwise.
 * The page file is filled in by whichever catcher knows it. wrap turns any throwable into a
 * ParseException, keeping the original as both rootCause and cause.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

import java.io.File;

/**
 * A template that cannot be translated. The error token gives the line and column, the page file
 * the template it is in.
 */
public class ParseException extends ApplicationException {
    protected Token errorToken;
    private File pageFile;
    public int line = -1;
    public int column = -1;

    public ParseException() {
    }

    public ParseException(Token t) {
        setStartToken(t);
    }

    public ParseException(Token t, String message) {
        setStartToken(t);
        this.message = message;
    }


    public void setStartToken(Token t) {
        errorToken = t;
        // A null token leaves line and column at -1.
        if (t != null) {
            line = t.beginLine;
            column = t.beginColumn;
        }
    }

    public Token _getErrorToken() {
        return errorToken;
    }

    public File _getPageFile() {
        return pageFile;
    }

    public void _setPageFile(File pageFile) {
        this.pageFile = pageFile;
    }

    public int getLine() {
        // The token wins over the public line field, even if that field was changed after the
        // token was set.
        return errorToken != null ? errorToken.beginLine : line;
    }

    public int getColumn() {
        return errorToken != null ? errorToken.beginColumn : column;
    }

    /** A ParseException as is; anything else wrapped, placed at the node's start when there is one. */
    public static ParseException wrap(Throwable t, Node n) {
        // An existing ParseException is returned unchanged, and the node is not used.
        if (t instanceof ParseException) {
            return (ParseException) t;
        }
        // Reads startToken directly, so a node without a token gives -1 positions instead of the
        // IllegalStateException of getStartToken. A null message becomes the text "null".
        ParseException pex = new ParseException(n != null ? n.startToken : null, String.valueOf(t.getMessage()));
        pex.rootCause = t;
        pex.initCause(t);
        return pex;
    }
}
