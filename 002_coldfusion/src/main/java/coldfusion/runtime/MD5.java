/*
 * Computes the MD5 of the text's UTF-8 bytes once, on the first getDigest call, and caches the
 * result in digest. getStringDigest only formats that cached value, so getDigest has to run first.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The MD5 digest of a text: its bytes, and the digest as upper-case hex. */
public class MD5 {
    private final String text;
    private byte[] digest;

    public MD5(String text) {
        this.text = text;
    }

    public byte[] getDigest() throws IOException {
        if (digest == null) {
            try {
                // The UTF-8 encoding is fixed, so the digest does not depend on the platform's
                // default charset.
                digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }
        return digest;
    }

    /** The digest as hex, or null before getDigest ran. */
    public String getStringDigest() {
        if (digest == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two upper-case hex digits, high nibble first. The & 15 drops sign
            // extension: b = -1 gives 15 and 15, "FF"; b = 10 gives "0A".
            hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16))).append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        return hex.toString();
    }
}
