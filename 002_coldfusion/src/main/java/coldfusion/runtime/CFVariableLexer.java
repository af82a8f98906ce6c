/*
 * Walks a variable name once from left to right, segment by segment, and answers true only when
 * the whole string is consumed; nothing is built and no state is kept.
 */
package coldfusion.runtime;

/**
 * Checks the syntax of a variable name given as a string (IsDefined, the name attributes of
 * tags): identifiers joined by dots, each optionally followed by [subscripts] that hold a number
 * or a quoted string.
 */
public final class CFVariableLexer {

    private CFVariableLexer() {
    }

    public static boolean isValidVariableName(String name) {
        if (name == null) return false;
        int i = 0, n = name.length();
        while (true) {
            // Each segment must open with a letter, _ or $, so an empty string, a leading dot,
            // "a..b" or a trailing dot fail here, while "a.b[1]['x']" passes.
            if (i >= n || !isStart(name.charAt(i))) return false;
            while (i < n && isPart(name.charAt(i))) i++;
            while (i < n && name.charAt(i) == '[') {
                int close = subscriptEnd(name, i + 1);
                if (close < 0) return false;
                i = close + 1;
            }
            if (i == n) return true;
            if (name.charAt(i) != '.') return false;
            i++;
        }
    }

    /** The index of the ']' that closes a subscript starting at i, or -1. */
    private static int subscriptEnd(String s, int i) {
        int n = s.length();
        if (i >= n) return -1;
        char c = s.charAt(i);
        if (c == '"' || c == '\'') {
            int end = s.indexOf(c, i + 1);
            // A quoted subscript ends at the next quote of the same kind, which must be followed
            // at once by ']', so that quote cannot occur inside it: "['a']" passes, "['a'b]"
            // fails.
            return end > 0 && end + 1 < n && s.charAt(end + 1) == ']' ? end + 1 : -1;
        }
        int j = i;
        while (j < n && Character.isDigit(s.charAt(j))) j++;
        // A numeric subscript needs at least one digit and takes no sign or blanks: "[12]" passes,
        // "[]", "[-1]" and "[ 1]" fail.
        return j > i && j < n && s.charAt(j) == ']' ? j : -1;
    }

    private static boolean isStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
