/*
 * Passes decoding through to java.net.URLDecoder, with UTF-8 as the default charset.
 */
package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes URL-encoded text (%XX escapes, '+' for a space); UTF-8 unless a charset is named.
 */
public class URLDecoder {
    private URLDecoder() {
    }

    public static String decode(String s) {
        try {
            // UTF-8 is always supported, so this exception cannot arise. Wrapping it keeps the
            // one-argument form free of checked exceptions.
            return decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        // A malformed escape such as "%G1" makes the JDK decoder throw IllegalArgumentException.
        return java.net.URLDecoder.decode(s, charset);
    }
}
