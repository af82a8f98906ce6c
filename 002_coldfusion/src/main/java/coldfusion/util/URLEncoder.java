/*
 * Turns text into URL-encoded form by running the Java form encoder and then rewriting where it
 * differs: a space, which that encoder writes as "+", becomes %20, and "*", which it leaves as is,
 * becomes %2A.
 */
package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL-encodes text for URLEncodedFormat and cookie values: every character but letters, digits
 * and "-_." becomes %XX of its bytes in the charset (UTF-8 unless one is named), a space too.
 */
public class URLEncoder {
    private URLEncoder() {
    }

    public static String encode(String s) {
        try {
            // UTF-8 is a charset every Java platform supports, so the checked exception cannot
            // arise here and is rethrown unchecked.
            return encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(s, charset).replace("+", "%20").replace("*", "%2A");
    }
}
