/*
 * One entry of the escape tables: isSpecialChar says the character must be replaced, and encoding
 * holds its replacement, which is null for plain characters.
 */
package coldfusion.wddx;

/**
 * How a character below 256 is written: as is, or replaced by its encoding.
 */
public class SpecialCharInfo {
    public final boolean isSpecialChar;
    public final String encoding;

    public SpecialCharInfo(boolean isSpecialChar, String encoding) {
        this.isSpecialChar = isSpecialChar;
        this.encoding = encoding;
    }
}
