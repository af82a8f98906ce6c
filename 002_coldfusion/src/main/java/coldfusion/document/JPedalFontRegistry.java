/*
 * Keeps a hook for font registration with a page decoder; the call does nothing.
 */
package coldfusion.document;

import org.jpedal.PdfDecoderInt;

/**
 * Registers the server's font mappings with a page renderer. The renderer used here finds fonts
 * on its own, so there is nothing to register.
 */
public class JPedalFontRegistry {
    public static void init(PdfDecoderInt decoder) {
    }
}
