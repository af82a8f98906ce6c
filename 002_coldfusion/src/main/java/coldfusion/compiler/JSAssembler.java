package coldfusion.compiler;

import javax.servlet.ServletContext;

/**
 * The client-script pass of a translation (cfclient code that runs in the browser). A template
 * translated for the server passes through it with nothing to do; translating cfclient code to
 * script is not done by this translator and ends in a ParseException.
 */
public class JSAssembler {
    NeoTranslationContext tc;
    ASTstart start;
    boolean isCFC;
    final AsyncProcessor asyncProcessor = new AsyncProcessor();

    /** Async function state gathered while a page body is assembled. */
    static final class AsyncProcessor {
        private final java.util.List<String> asyncFunctions = new java.util.ArrayList<String>();

        void clearAsync() {
            asyncFunctions.clear();
        }
    }

    void setTranslationContext(NeoTranslationContext tc) {
        this.tc = tc;
    }

    void setTranslationContext(NeoTranslationContext tc, ASTstart start) {
        this.tc = tc;
        this.start = start;
    }

    void setCFC(boolean isCFC) {
        this.isCFC = isCFC;
    }

    void processComponent(ASTstart start) {
        throw unsupported(start);
    }

    void processSourcelessComponent() {
        throw unsupported(start);
    }

    Object compile(ASTstart start) {
        throw unsupported(start);
    }

    private ParseException unsupported(Node n) {
        ParseException pex = new ParseException(null, "cfclient code cannot be translated to client script.");
        if (tc != null) {
            pex._setPageFile(tc.getPageFile());
        }
        return pex;
    }

    /** Translates a file that a cfclient tag depends on when it changed; a server page has none. */
    public static void translateIfChanged(String file, ServletContext application) {
        throw new ParseException(null, "cfclient code in " + file + " cannot be translated to client script.");
    }
}
