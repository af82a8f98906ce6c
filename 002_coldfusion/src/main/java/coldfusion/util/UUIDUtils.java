/*
 * Builds random UUIDs in upper case, either in the standard layout or in the CFML one.
 */
package coldfusion.util;

import java.util.Locale;
import java.util.UUID;

/** Random UUIDs for CreateUUID. */
public final class UUIDUtils {
    private UUIDUtils() {
    }

    /**
     * A random UUID in upper case. cfFormat gives the CFML form of 35 characters, 8-4-4-16
     * (the standard form without its last hyphen); otherwise the standard 8-4-4-4-12 form.
     */
    public static String createUUID(boolean cfFormat) {
        String u = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        // The standard form has hyphens at indexes 8, 13, 18 and 23, so dropping index 23 joins
        // the last two groups into 16 characters and leaves 35 in all.
        return cfFormat ? u.substring(0, 23) + u.substring(24) : u;
    }
}
