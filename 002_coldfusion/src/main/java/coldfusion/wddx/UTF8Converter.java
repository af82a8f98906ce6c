/*
 * Builds two tables, each with 256 entries indexed by character code, once when the class loads;
 * the writer consults them to escape text. Every call returns the same array, so a change made to
 * it by one caller would be seen by all.
 */
package coldfusion.wddx;

/**
 * Escape tables for the characters below 256. In element text, markup characters become entity
 * references and control characters become WDDX char elements; in (single-quoted) attribute
 * values, quotes are escaped too and control characters become character references.
 */
public class UTF8Converter {
    private static final SpecialCharInfo[] CHARS = table(false);
    private static final SpecialCharInfo[] ATTR_CHARS = table(true);

    public static SpecialCharInfo[] getCharInfo() {
        return CHARS;
    }

    public static SpecialCharInfo[] getAttrCharInfo() {
        return ATTR_CHARS;
    }

    private static SpecialCharInfo[] table(boolean attribute) {
        // One shared instance serves every character that needs no escaping.
        SpecialCharInfo plain = new SpecialCharInfo(false, null);
        SpecialCharInfo[] t = new SpecialCharInfo[256];
        for (int c = 0; c < 256; c++) {
            // Two-digit lowercase hex: 9 gives "09" and 31 gives "1f".
            String hex = (c < 16 ? "0" : "") + Integer.toHexString(c);
            if (c < 32)
                t[c] = new SpecialCharInfo(true, attribute ? "&#x" + hex + ";" : "<char code='" + hex + "'/>");
            else
                t[c] = plain;
        }
        // Set after the loop so they replace the plain entries there.
        t['<'] = new SpecialCharInfo(true, "&lt;");
        t['>'] = new SpecialCharInfo(true, "&gt;");
        t['&'] = new SpecialCharInfo(true, "&amp;");
        // Quotes are escaped only in the attribute table, so element text keeps them as they are.
        if (attribute) {
            t['\''] = new SpecialCharInfo(true, "&apos;");
            t['"'] = new SpecialCharInfo(true, "&quot;");
        }
        return t;
    }
}
