/*
 * Calls StringFunc and ListFunc directly with literal inputs, then NumberFormatter and
 * StringFormatter, and checks the results. The checks cover 1-based positions, case sensitivity,
 * ONE versus ALL scope, regex groups, per-character delimiters and function arguments. UPPER is
 * the only shared value and holds no state; it serves both as a per-item callback and as the
 * ListReduce function, and tells the two uses apart by argument count.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.server.NumberFormatter;
import coldfusion.server.StringFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The string and list built-in functions: positions, scopes, regular expressions, delimiters and callbacks. */
class StringListFuncTest {

    /** A function argument that upper-cases its first argument, or adds numbers for ListReduce. */
    private static final UDFMethod UPPER = new UDFMethod() {
        public String getName() {
            return "upper";
        }

        public Object invoke(Object instance, String calledName, Object parent, Object[] args) {
            // ListReduce passes four arguments here, so the first two are added as doubles: over
            // "1,2,3" from 0 this gives 1, then 3, then 6.0. That is why the ListReduce assertion
            // expects a double.
            if (args.length == 4) return Cast._double(args[0]) + Cast._double(args[1]);
            // Replace and ListMap pass fewer arguments, with the matched text or element first, so
            // "a" comes back as "A".
            return args[0].toString().toUpperCase();
        }
    };

    @Test
    void findReplaceAndPieces() {
        // Positions are 1-based: "lo" starts at offset 3 of "hello", which is reported as 4.
        assertEquals(4, StringFunc.FindNoCase("LO", "hello hello", 1));
        // The search starts at 5, after the first "lo" at 4, so the next one at 10 is found.
        assertEquals(10, StringFunc.Find("lo", "hello hello", 5));
        // An empty search string gives 0, not 1.
        assertEquals(0, StringFunc.Find("", "abc", 1));
        assertEquals("a-b-c", StringFunc.Replace("a b c", " ", "-", "ALL", true));
        // With false the match ignores case, and ONE stops after the first hit, so only the
        // leading "A" becomes "x".
        assertEquals("x b A", StringFunc.Replace("A b A", "a", "x", "ONE", false));
        assertEquals("A b", StringFunc.Replace("a b", "a", UPPER, "ONE", true));
        // Items of the two lists pair by position: a→1, b→2.
        assertEquals("1x2y", StringFunc.ReplaceList("axby", "a,b", "1,2", ",", ",", false, true));
        // Adjacent delimiters count as one, so the double space does not yield an empty token.
        assertEquals("bar", StringFunc.GetToken("foo  bar baz", 2, " "));
        // Asking for a token past the last one gives "" rather than an error.
        assertEquals("", StringFunc.GetToken("foo", 3, " "));
        assertEquals("hel", StringFunc.Left("hello", 3));
        // A negative count keeps all but that many trailing characters: 5 - 3 = 2.
        assertEquals("he", StringFunc.Left("hello", -3));
        assertEquals("llo", StringFunc.Mid("hello", 3, 10));
        // Start 0 is rejected because positions start at 1.
        assertThrows(InvalidFunctionArgException.class, () -> StringFunc.Mid("hello", 0, 1));
        // Two spaces of padding, split one on each side.
        assertEquals(" ab ", StringFunc.Cjustify("ab", 4));
        assertEquals(1, StringFunc.compare("a", "B", false));
        // With true, case is ignored and a sorts before b (-1). With false, the code point of 'a'
        // (97) is above that of 'B' (66), which gives 1.
        assertEquals(-1, StringFunc.compare("a", "B", true));
        // "one two" has 7 characters; adding " three" would pass 8, so the line breaks with the
        // platform separator.
        assertEquals("one two" + System.lineSeparator() + "three", StringFunc.Wrap("one two three", 8, false));
    }

    @Test
    void regularExpressions() {
        assertEquals(3, StringFunc.REFind("[0-9]+", "ab12c34", 1, false, "ONE", true));
        Map m = (Map) StringFunc.REFind("([a-z])([0-9])", "xx a1", 1, true, "ONE", true);
        // POS holds the whole match's start first, then each group's start: 4, 4, 5.
        assertEquals(Arrays.asList(4, 4, 5), m.get("POS"));
        assertEquals(Arrays.asList("a1", "a", "1"), m.get("match"));
        // ALL returns one map per match, and "a1b2" has two digits.
        List all = (List) StringFunc.REFind("[0-9]", "a1b2", 1, true, "ALL", true);
        assertEquals(2, all.size());
        assertEquals(Arrays.asList("12", "34"), StringFunc.REMatch2("ab12c34", "[0-9]+", true));
        assertEquals("2-1 Ab", StringFunc.REReplace("1-2 ab", "([0-9])-([0-9]) (.)", "\\2-\\1 \\u\\3", "ONE", true));
        // x* matches empty text before a, between a and b, and after b, giving three inserts.
        assertEquals("-a-b-", StringFunc.REReplace("ab", "x*", "-", "ALL", true));
        assertEquals("\\$1\\.0", StringFunc.REEscape("$1.0"));
    }

    @Test
    void listsKeepTheirDelimiters() {
        // Each character of ",;" is a delimiter, and by default empty elements are skipped, so the
        // count is 3.
        assertEquals(3, ListFunc.ListLen("a,,b;c", ",;"));
        assertEquals(4, ListFunc.ListLen("a,,b;c", ",;", true, false));
        // With the last flag, "::" is one delimiter instead of two colons.
        assertEquals(2, ListFunc.ListLen("a::b", "::", false, true));
        // Deleting "b" keeps the "," before it and drops the ";" after it.
        assertEquals("a,c", ListFunc.ListDeleteAt("a,b;c", 2, ",;", false));
        assertEquals("a,x,b;c", ListFunc.ListInsertAt("a,b;c", 2, "x", ",;", false));
        // Only the element text changes; the delimiters around it stay.
        assertEquals("a,X;c", ListFunc.ListSetAt("a,b;c", 2, "X", ",;", false));
        // The leading empty element is skipped; the first real element and its delimiter are
        // removed.
        assertEquals("b;c", ListFunc.ListRest(",a,b;c", ",;", false));
        assertEquals("", ListFunc.ListGetAt("a,,b", 2, ",", true));
        assertThrows(InvalidFunctionArgException.class, () -> ListFunc.ListGetAt("a,b", 3, ",", false));
        assertEquals(2, ListFunc.ListFindNoCase("a,B", "b", ",", false));
        assertEquals(0, ListFunc.ListFind("a,B", "b", ",", false));
        // ListContains matches substrings, so "yb" at position 2 counts.
        assertEquals(2, ListFunc.ListContains("xa,yb", "b", ",", false));
        assertEquals("a", ListFunc.ListAppend("", "a", ";,"));
        // Appending joins with the first character of the delimiter list.
        assertEquals("a;b", ListFunc.ListAppend("a", "b", ";,"));
        assertEquals("a,b", ListFunc.ListTrim(",,a,b,", ","));
    }

    @Test
    void sortQualifyAndCallbacks() {
        // Numeric sorting puts 10 before 9, which a text sort would not.
        assertEquals("10,9,1", ListFunc.ListSort("9,10,1", "numeric", "desc", ",", false, false));
        assertEquals("a,B,c", ListFunc.ListSort("c,B,a", "textnocase", "asc", ",", false, false));
        // A non-numeric element under "numeric" is rejected.
        assertThrows(InvalidFunctionArgException.class, () -> ListFunc.ListSort("a,1", "numeric", "asc", ",", false, false));
        assertThrows(InvalidSortOrderException.class, () -> ListFunc.ListSort("a", "text", "up", ",", false, false));
        // CHAR quotes only the elements that are not numbers.
        assertEquals("'a',1,'b'", ListFunc.ListQualify("a,1,b", "'", ",", "CHAR", false));
        // With case ignored, the first spelling of each value is kept.
        assertEquals("a,B", ListFunc.ListRemoveDuplicates("a,B,A,b", ",", true));
        assertEquals("A|B", ListFunc.ListMap("a|b", UPPER, "|", false));
        assertEquals(6.0, ListFunc.ListReduce("1,2,3", UPPER, 0, ",", false));
        assertEquals(Arrays.asList("a", "", "b"), ListFunc.ListToArray("a,,b", ",", true));
    }

    @Test
    void formatting() {
        // A mask with no decimal point drops the fraction of -12.345.
        assertEquals(" -12", NumberFormatter.format(-12.345, "999"));
        assertEquals("1,234.50", NumberFormatter.format(1234.5, "_,___.__"));
        assertEquals("(12)", NumberFormatter.format(-12, "(99)"));
        // 0.6 rounds to 1, is zero-padded to three digits and gets an explicit plus sign.
        assertEquals("+001", NumberFormatter.format(0.6, "+000"));
        // With no mask, the value is rounded (1234.5 → 1235) and grouped with commas.
        assertEquals("1,235", NumberFormatter.format(1234.5));
        assertEquals("1.234.568", NumberFormatter.format(1234567.5, java.util.Locale.GERMANY));
        assertEquals("&lt;a href=&quot;x&quot;&gt;", StringFormatter.htmlEditFormat("<a href=\"x\">", 2));
        // With true, the newline is escaped as &#xa; as well.
        assertEquals("a &amp; &apos;b&apos;&#xa;", StringFormatter.xmlFormat("a & 'b'\n", true));
        assertEquals("it\\'s\\n", StringFormatter.jsStringFormat("it's\n"));
        // Strings inside the structure are trimmed and their inner whitespace collapsed: " x  y "
        // becomes "x y".
        assertEquals("v = {\"a\":[1,\"x y\"]};", StringFormatter.scriptFormat(Map.of("a", Arrays.asList(1, " x  y ")), "v", false, false));
    }
}
