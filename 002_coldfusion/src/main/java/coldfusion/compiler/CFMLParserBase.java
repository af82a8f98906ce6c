/*
 * Parser base state that tree nodes read: the translation context, the cfclient and interface
 * flags, and a static check for plain identifiers.
 */
package coldfusion.compiler;

/**
 * What the syntax tree asks of the parser that built it: the translation context, and the
 * settings that change how names are made.
 */
public abstract class CFMLParserBase {
    protected NeoTranslationContext translationContext;
    protected boolean withinCFClient;
    protected boolean isInterface;

    /** A name that can be a variable: a letter, _ or $ first, then letters, digits, _ or $. */
    public static boolean isValidSimpleIdentifier(String name) {
        // Null and empty names are rejected before charAt is reached, and the first character must
        // pass isIdentStart.
        if (name == null || name.length() == 0 || !isIdentStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!isIdentPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Character.isLetter accepts any Unicode letter, not just ASCII, so a name like é1 is valid
     * while 1a is not.
     */
    static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    public NeoTranslationContext getTranslationContext() {
        return translationContext;
    }

    /** True inside a cfclient block, whose code becomes client script. */
    public boolean isWithinCFClient() {
        return withinCFClient;
    }

    /** True when the template is a cfinterface. */
    public boolean isInterface() {
        return isInterface;
    }
}
