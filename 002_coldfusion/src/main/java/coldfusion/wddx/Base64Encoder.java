/*
 * Converts bytes to and from Base64 with the JDK codecs; the MIME decoder skips line breaks and
 * other characters outside the Base64 alphabet.
 */
package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 text of binary data; decoding ignores line breaks.
 */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
