package coldfusion.exchange.webdav;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the Exchange protocol layers and tags.
 */
public class Utils {

    /**
     * The pieces of a comma separated list, untrimmed, empty pieces included; an empty array for
     * null.
     */
    public static String[] splitString(String value) {
        if (value == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int comma;
        while ((comma = value.indexOf(',', start)) >= 0) {
            parts.add(value.substring(start, comma));
            start = comma + 1;
        }
        parts.add(value.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
