/*
 * Turns the wildcard into one case-insensitive regular expression in the constructor; both accept
 * methods test names against it.
 */
package coldfusion.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts file names that match a wildcard pattern such as "*.jar" or "report?.txt" (* any run of
 * characters, ? one character), compared without regard to case. Directories don't match.
 */
public class ExtensionFilter implements FileFilter {
    private final Pattern pattern;

    public ExtensionFilter(String wildcard) {
        StringBuilder re = new StringBuilder();
        // Characters other than * and ? are quoted one by one, so "." and other regex symbols
        // match only themselves.
        for (char c : wildcard.toCharArray()) {
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }

    public boolean accept(File f) {
        // Missing paths and folders fail the isFile test first.
        return f.isFile() && accept(f.getName());
    }

    public boolean accept(String name) {
        // matches needs the whole name, so "*.jar" accepts "LIB.JAR" but not "lib.jar.bak".
        return pattern.matcher(name).matches();
    }
}
