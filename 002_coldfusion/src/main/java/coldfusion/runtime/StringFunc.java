/*
 * Implements the CFML string built-ins as static methods over java.lang.String and
 * java.util.regex, converting between CFML's 1-based positions and Java's 0-based indexes on the
 * way in and out. Bad counts, positions and patterns are reported as InvalidFunctionArgException,
 * naming the function and the argument number. Case-insensitive literal searches lower-case both
 * strings with Locale.ROOT, while regular expressions use Pattern flags instead. compile serves
 * all the RE functions, expand handles REReplace's substitution syntax, and Wrap reuses LTrim and
 * RTrim.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The string built-in functions behind CFPage (Find, Replace, REFind, Wrap…). Positions are
 * 1-based as in CFML; 0 means "not found". A scope is "ONE" (first occurrence) or "ALL".
 */
public final class StringFunc {

    private StringFunc() {
    }

    public static String Cjustify(String str, int len) {
        checkLength("CJustify", len);
        int pad = len - str.length();
        // A string already at or over len is returned unchanged; it is never truncated.
        if (pad <= 0) return str;
        // The smaller half of the padding goes on the left: centering "ab" in 7 gives pad 5, with
        // 2 spaces before and 3 after.
        int left = pad / 2;
        return spaces(left) + str + spaces(pad - left);
    }

    public static String Ljustify(String str, int len) {
        checkLength("LJustify", len);
        int pad = len - str.length();
        return pad <= 0 ? str : str + spaces(pad);
    }

    public static String Rjustify(String str, int len) {
        checkLength("RJustify", len);
        int pad = len - str.length();
        return pad <= 0 ? str : spaces(pad) + str;
    }

    /** -1, 0 or 1 as s1 sorts before, equal to or after s2. */
    public static int compare(String s1, String s2, boolean ignoreCase) {
        int c = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        // signum reduces compareTo's difference to -1, 0 or 1.
        return Integer.signum(c);
    }

    public static int Find(String sub, String str, int start) {
        return find(sub, str, start, false);
    }

    public static int FindNoCase(String sub, String str, int start) {
        return find(sub, str, start, true);
    }

    private static int find(String sub, String str, int start, boolean ignoreCase) {
        // A start below 1 is treated as 1 rather than rejected.
        if (start < 1) start = 1;
        // An empty substring finds nothing and gives 0, whereas indexOf would report a match at
        // once.
        if (sub.length() == 0 || start > str.length()) return 0;
        if (ignoreCase) {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            sub = sub.toLowerCase(Locale.ROOT);
            str = str.toLowerCase(Locale.ROOT);
        }
        // indexOf's -1 becomes 0, and any index becomes 1-based: "c" in "abc" from 1 gives 2 + 1 =
        // 3.
        return str.indexOf(sub, start - 1) + 1;
    }

    public static int FindOneOf(String set, String str, int start) {
        if (start < 1) start = 1;
        for (int i = start - 1; i < str.length(); i++) {
            // Each character of set is a separate candidate, and the first position in str
            // matching any of them wins.
            if (set.indexOf(str.charAt(i)) >= 0) return i + 1;
        }
        return 0;
    }

    /** The index-th token of str, tokens being separated by any run of the delimiter characters; "" past the end. */
    public static String GetToken(String str, int index, String delimiter) {
        if (index < 1) throw new InvalidFunctionArgException("GetToken", 2, index, "a positive integer");
        // An empty delimiter falls back to carriage return, line feed, tab and space.
        if (delimiter.length() == 0) delimiter = "\r\n\t ";
        int n = 0, i = 0, len = str.length();
        // Runs of delimiters are skipped before each token, so empty tokens are never counted: in
        // "a,,b" with "," token 2 is "b".
        while (i < len) {
            while (i < len && delimiter.indexOf(str.charAt(i)) >= 0) i++;
            if (i >= len) break;
            int s = i;
            while (i < len && delimiter.indexOf(str.charAt(i)) < 0) i++;
            if (++n == index) return str.substring(s, i);
        }
        return "";
    }

    /** sub inserted after the first pos characters of str. */
    public static String Insert(String sub, String str, int pos) {
        // pos 0 puts sub in front of str, and pos equal to the length appends it.
        if (pos < 0 || pos > str.length()) throw new InvalidFunctionArgException("Insert", 3, pos, "between 0 and " + str.length());
        return str.substring(0, pos) + sub + str.substring(pos);
    }

    public static String LTrim(String s) {
        // Every character at or below the space character counts as whitespace, control characters
        // included. RTrim uses the same test.
        int i = 0;
        while (i < s.length() && s.charAt(i) <= ' ') i++;
        return s.substring(i);
    }

    public static String RTrim(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) <= ' ') i--;
        return s.substring(0, i);
    }

    /** The first count characters; a negative count leaves out that many characters at the end. */
    public static String Left(String str, int count) {
        if (count == 0) throw new InvalidFunctionArgException("Left", 2, count, "a non-zero integer");
        // For "hello", count 2 gives "he", and count -2 keeps 5 - 2 = 3 characters, "hel". A count
        // larger than the length gives the whole string.
        int n = count > 0 ? Math.min(count, str.length()) : Math.max(0, str.length() + count);
        return str.substring(0, n);
    }

    /** The last count characters; a negative count leaves out that many characters at the start. */
    public static String Right(String str, int count) {
        if (count == 0) throw new InvalidFunctionArgException("Right", 2, count, "a non-zero integer");
        // For "hello", count -2 gives n = 3, so the result is "llo".
        int n = count > 0 ? Math.min(count, str.length()) : Math.max(0, str.length() + count);
        return str.substring(str.length() - n);
    }

    public static String Mid(String str, int start, int count) {
        if (start < 1) throw new InvalidFunctionArgException("Mid", 2, start, "a positive integer");
        if (count < 0) throw new InvalidFunctionArgException("Mid", 3, count, "a non-negative integer");
        if (start > str.length()) return "";
        // The end is computed as a long, so a huge count cannot overflow before it is clipped to
        // the length. Mid("hello", 2, 3) is substring(1, 4), which is "ell".
        return str.substring(start - 1, (int) Math.min((long) start - 1 + count, str.length()));
    }

    public static String RemoveChars(String str, int start, int count) {
        if (start < 1) throw new InvalidFunctionArgException("RemoveChars", 2, start, "a positive integer");
        if (count < 0) throw new InvalidFunctionArgException("RemoveChars", 3, count, "a non-negative integer");
        // A start past the end removes nothing.
        if (start > str.length()) return str;
        int end = (int) Math.min((long) start - 1 + count, str.length());
        // RemoveChars("hello", 2, 3) keeps "h" and substring(4), which gives "ho".
        return str.substring(0, start - 1) + str.substring(end);
    }

    public static String RepeatString(String str, int count) {
        if (count < 0) throw new InvalidFunctionArgException("RepeatString", 2, count, "a non-negative integer");
        // A count of 0 gives the empty string.
        return str.repeat(count);
    }

    /**
     * Replaces s1 in str by replacement, which is a string or a UDFMethod called with the match, its
     * position and str and returning the text to put in.
     */
    public static String Replace(String str, String s1, Object replacement, String scope, boolean caseSensitive) {
        // An empty search string returns str unchanged, which also keeps the loop below from
        // matching at the same position forever.
        if (s1.length() == 0) return str;
        boolean all = "ALL".equalsIgnoreCase(scope);
        // hay and needle are used only for searching. The text copied into the result always comes
        // from str, so its original case is kept.
        String hay = caseSensitive ? str : str.toLowerCase(Locale.ROOT);
        String needle = caseSensitive ? s1 : s1.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(str.length());
        int from = 0, at;
        while ((at = hay.indexOf(needle, from)) >= 0) {
            sb.append(str, from, at);
            if (replacement instanceof UDFMethod) {
                // The function receives the matched text as it appears in str, its 1-based
                // position, and the whole original str.
                sb.append(Cast._String(ListFunc.call((UDFMethod) replacement, str.substring(at, at + s1.length()), at + 1, str)));
            } else {
                sb.append(Cast._String(replacement));
            }
            // The search resumes after the match, so inserted text is never searched again and
            // matches never overlap.
            from = at + s1.length();
            if (!all) break;
        }
        return sb.append(str, from, str.length()).toString();
    }

    /**
     * Replaces each element of the list s1s found in s by the element at the same position of s2s
     * ("" when s2s is shorter), one element after the other.
     */
    public static String ReplaceList(String s, String s1s, String s2s, String s1sDelim, String s2sDelim,
                                     boolean includeEmptyFields, boolean caseSensitive) {
        // includeEmptyFields decides whether empty elements count, which changes which elements of
        // the two lists are paired.
        List from = ListFunc.ListToArray(s1s, s1sDelim, includeEmptyFields);
        List to = ListFunc.ListToArray(s2s, s2sDelim, includeEmptyFields);
        for (int i = 0; i < from.size(); i++) {
            // The replacements run one after another on the result so far, so a later element can
            // match text inserted by an earlier one.
            String r = i < to.size() ? (String) to.get(i) : "";
            s = Replace(s, (String) from.get(i), r, "ALL", caseSensitive);
        }
        return s;
    }

    /**
     * Breaks s into lines of at most limit characters at whitespace (a word longer than limit is cut).
     * With strip, the line breaks already in s are first made spaces.
     */
    public static String Wrap(String s, int limit, boolean strip) {
        if (limit < 1) throw new InvalidFunctionArgException("Wrap", 2, limit, "a positive integer");
        // With strip, every line break becomes a space, so the split below yields a single line.
        if (strip) s = s.replaceAll("\r\n|\r|\n", " ");
        String nl = System.lineSeparator();
        StringBuilder out = new StringBuilder();
        // Limit -1 keeps trailing empty strings, so line breaks at the end of s are kept.
        String[] lines = s.split("\r\n|\r|\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) out.append(nl);
            String line = lines[l];
            while (line.length() > limit) {
                int cut = -1;
                // The search runs backward from index limit, the character just past the allowed
                // width, so whitespace right after a full line is a valid cut. Index 0 is never
                // chosen. With limit 5, "hello world" cuts at index 5 and gives "hello", then
                // "world".
                for (int i = limit; i > 0; i--) {
                    if (Character.isWhitespace(line.charAt(i))) { cut = i; break; }
                }
                if (cut < 0) {
                    // With no whitespace in range, the word is cut at exactly limit characters.
                    out.append(line, 0, limit).append(nl);
                    line = line.substring(limit);
                } else {
                    // Whitespace at the cut is trimmed from both pieces.
                    out.append(RTrim(line.substring(0, cut))).append(nl);
                    line = LTrim(line.substring(cut));
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    /** The leading characters of str that are not in set. */
    public static String SpanExcluding(String str, String set) {
        int i = 0;
        while (i < str.length() && set.indexOf(str.charAt(i)) < 0) i++;
        return str.substring(0, i);
    }

    /** The leading characters of str that are in set. */
    public static String SpanIncluding(String str, String set) {
        int i = 0;
        while (i < str.length() && set.indexOf(str.charAt(i)) >= 0) i++;
        return str.substring(0, i);
    }

    private static final String RE_SPECIAL = "\\.[]{}()<>*+-=!?^$|";

    /** regexpr with every regular-expression special character escaped by a backslash. */
    public static String REEscape(String regexpr) {
        StringBuilder sb = new StringBuilder(regexpr.length() * 2);
        for (int i = 0; i < regexpr.length(); i++) {
            char c = regexpr.charAt(i);
            // "a.b" becomes "a\.b".
            if (RE_SPECIAL.indexOf(c) >= 0) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    static Pattern compile(String regexpr, boolean caseSensitive) {
        try {
            // UNICODE_CASE makes case-insensitive matching work beyond ASCII letters.
            return Pattern.compile(regexpr, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            // The error always names argument 1 of REFind, whichever RE function compiled the
            // pattern.
            throw new InvalidFunctionArgException("REFind", 1, regexpr, "a valid regular expression: " + e.getDescription());
        }
    }

    /**
     * Without subexpr: the position of the first match at or after start (0 when none), an Integer.
     * With subexpr: a struct of the arrays pos, len and match (whole match first, then each group);
     * with scope "ALL" an array of such structs, one a match.
     */
    public static Object REFind(String regexpr, String str, int start, boolean subexpr, String scope, boolean caseSensitive) {
        if (start < 1) start = 1;
        Matcher m = compile(regexpr, caseSensitive).matcher(str);
        boolean all = "ALL".equalsIgnoreCase(scope);
        // start may be length + 1, so a pattern can still match empty at the very end. find(int)
        // throws for a larger start, so this check comes first.
        boolean found = start <= str.length() + 1 && m.find(start - 1);
        // The 0-based match start becomes 1-based: "b" in "abc" gives 2.
        if (!subexpr) return Integer.valueOf(found ? m.start() + 1 : 0);
        if (!found) {
            // Even without a match the result is a struct, with pos [0], len [0] and match [""].
            // With ALL, that struct is wrapped in a one-element array.
            Map none = subexprStruct(null);
            if (!all) return none;
            Array a = new Array();
            a.add(none);
            return a;
        }
        if (!all) return subexprStruct(m);
        Array result = new Array();
        do {
            result.add(subexprStruct(m));
        } while (m.find());
        return result;
    }

    private static Map subexprStruct(Matcher m) {
        Array pos = new Array(), len = new Array(), match = new Array();
        if (m == null) {
            pos.add(0);
            len.add(0);
            match.add("");
        } else {
            // Group 0 is the whole match. A group that took no part in the match reports pos 0,
            // len 0 and "": "(a)|(b)" on "b" gives pos [1, 0, 1].
            for (int g = 0; g <= m.groupCount(); g++) {
                boolean has = m.start(g) >= 0;
                pos.add(has ? m.start(g) + 1 : 0);
                len.add(has ? m.end(g) - m.start(g) : 0);
                match.add(has ? m.group(g) : "");
            }
        }
        // A CaseInsensitiveMap, so the keys can be read in any case.
        Map s = new CaseInsensitiveMap();
        s.put("pos", pos);
        s.put("len", len);
        s.put("match", match);
        return s;
    }

    /** All substrings of str that match regexpr, in order. */
    public static Array REMatch2(String str, String regexpr, boolean caseSensitive) {
        Matcher m = compile(regexpr, caseSensitive).matcher(str);
        Array result = new Array();
        while (m.find()) result.add(m.group());
        // The array is empty when nothing matches.
        return result;
    }

    /**
     * Replaces matches of regexpr. In substr, \1…\9 stand for groups, backslash-u / -l make the next character
     * upper / lower case and backslash-U / -L up to backslash-E a run of characters.
     */
    public static String REReplace(String str, String regexpr, String substr, String scope, boolean caseSensitive) {
        Matcher m = compile(regexpr, caseSensitive).matcher(str);
        boolean all = "ALL".equalsIgnoreCase(scope);
        StringBuilder sb = new StringBuilder(str.length());
        int from = 0, searchAt = 0;
        // searchAt may equal str.length(), so an empty match at the end is still found.
        while (searchAt <= str.length() && m.find(searchAt)) {
            sb.append(str, from, m.start());
            sb.append(expand(substr, m));
            from = m.end();
            if (!all) break;
            // After an empty match the search moves on one character; otherwise find would return
            // the same empty match forever. "x*" on "ab" with ALL matches at 0, 1 and 2 and gives
            // "-a-b-".
            searchAt = m.end() == m.start() ? m.end() + 1 : m.end();
        }
        // Appends whatever follows the last match. When nothing matched, from is 0 and all of str
        // is appended.
        if (from < str.length()) sb.append(str, from, str.length());
        return sb.toString();
    }

    private static String expand(String substr, Matcher m) {
        StringBuilder sb = new StringBuilder();
        // once holds a pending backslash-u or backslash-l for the next character, and run holds an
        // active backslash-U or backslash-L until backslash-E.
        char once = 0, run = 0;
        for (int i = 0; i < substr.length(); i++) {
            char c = substr.charAt(i);
            String piece;
            if (c == '\\' && i + 1 < substr.length()) {
                char n = substr.charAt(++i);
                if (Character.isDigit(n)) {
                    // Only one digit is read, so backslash followed by "10" is group 1 and then a
                    // literal 0. A group that does not exist or did not match gives "".
                    int g = n - '0';
                    piece = g <= m.groupCount() && m.group(g) != null ? m.group(g) : "";
                } else if (n == 'u' || n == 'l') {
                    once = n;
                    continue;
                } else if (n == 'U' || n == 'L') {
                    run = n;
                    continue;
                } else if (n == 'E') {
                    run = 0;
                    continue;
                } else {
                    // Any other escaped character is kept as a literal without its backslash, so
                    // two backslashes give one.
                    piece = String.valueOf(n);
                }
            } else {
                piece = String.valueOf(c);
            }
            // The run's case is applied first and the single-character case after it: backslash-U,
            // backslash-l, "ab" gives "aB".
            if (run == 'U') piece = piece.toUpperCase();
            else if (run == 'L') piece = piece.toLowerCase();
            // An empty piece, such as an unmatched group, leaves once pending for the next
            // character.
            if (once != 0 && piece.length() > 0) {
                String first = piece.substring(0, 1);
                piece = (once == 'u' ? first.toUpperCase() : first.toLowerCase()) + piece.substring(1);
                once = 0;
            }
            sb.append(piece);
        }
        return sb.toString();
    }

    private static void checkLength(String func, int len) {
        if (len < 1) throw new InvalidFunctionArgException(func, 2, len, "a positive integer");
    }

    private static String spaces(int n) {
        return " ".repeat(n);
    }
}
