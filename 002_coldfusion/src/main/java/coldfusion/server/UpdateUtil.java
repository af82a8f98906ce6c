/*
 * Finds the highest decimal number in the names of the .jar files under <root>/lib/updates and
 * returns it as a string. A missing directory, no jars, or jars whose names hold no digits all
 * give "0".
 */
package coldfusion.server;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The update level of an installation: the highest number in the names of the update jars in
 * <root>/lib/updates (e.g. "update-3.jar" gives "3"), or "0" when there are none.
 */
public class UpdateUtil {
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");

    public static String getUpdateLevel(String neoRoot) {
        // listFiles returns null when lib/updates is missing or is not a directory, and level then
        // stays 0.
        File[] files = new File(new File(neoRoot, "lib"), "updates").listFiles();
        int level = 0;
        if (files != null) {
            for (File f : files) {
                // The suffix test ignores case, so "UPDATE-2.JAR" counts, while files such as
                // "update-5.txt" are skipped.
                if (!f.getName().toLowerCase().endsWith(".jar"))
                    continue;
                Matcher m = NUMBER.matcher(f.getName());
                // Every run of digits in a name is a candidate, not just the first one, so
                // "update-2-hf14.jar" gives 14.
                while (m.find()) {
                    try {
                        // A digit run too long for an int throws NumberFormatException. That run
                        // is skipped and the others still count.
                        level = Math.max(level, Integer.parseInt(m.group(1)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return String.valueOf(level);
    }
}
