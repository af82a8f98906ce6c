/*
 * Implements the CFML list functions on top of Spans, which splits a string once into [start, end)
 * index pairs. Functions that only read elements use the span values. Functions that edit one
 * element cut and splice the original string at span boundaries, so untouched delimiters survive;
 * those that rebuild a list join the values with first(delim). Callbacks run through call, which
 * passes positional arguments and wraps any failure in RuntimeWrapper, and positions are 1-based
 * and checked by Spans.index.
 */
package coldfusion.runtime;

import coldfusion.util.RuntimeWrapper;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The list built-in functions behind CFPage. A CFML list is a string whose elements are separated
 * by any one of the delimiter characters (or, multi-character, by the whole delimiter string).
 * Empty elements are skipped unless includeEmptyFields is set; functions that change a list keep
 * the delimiters that are there and put the first delimiter character where a new one is needed.
 */
public final class ListFunc {

    private ListFunc() {
    }

    /** The elements of a list as [start, end) spans of the string. */
    private static final class Spans {
        final String s;
        final List<int[]> el = new ArrayList<>();

        /**
         * In multi-character mode the whole delimiter string separates elements; otherwise each
         * character of delim is a separator by itself. An empty delim never matches, so the whole
         * string becomes one element.
         */
        Spans(String s, String delim, boolean includeEmpty, boolean multiChar) {
            this.s = s;
            if (multiChar && delim.length() > 0) {
                int from = 0, at;
                while ((at = s.indexOf(delim, from)) >= 0) {
                    add(from, at, includeEmpty);
                    from = at + delim.length();
                }
                add(from, s.length(), includeEmpty);
                return;
            }
            int start = 0;
            // Letting i reach s.length() closes the last element at the end of the string; for
            // "a,,b" with "," the spans are [0,1] and [3,4], plus [2,2] when empty elements are
            // kept.
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || delim.indexOf(s.charAt(i)) >= 0) {
                    add(start, i, includeEmpty);
                    start = i + 1;
                }
            }
        }

        private void add(int from, int to, boolean includeEmpty) {
            // Empty spans are kept only on request and only in a non-empty string, so "" has no
            // elements even with includeEmpty.
            if (to > from || (includeEmpty && s.length() > 0)) el.add(new int[]{from, to});
        }

        int size() {
            return el.size();
        }

        String get(int i) {
            int[] sp = el.get(i);
            return s.substring(sp[0], sp[1]);
        }

        List<String> values() {
            List<String> l = new ArrayList<>(el.size());
            for (int i = 0; i < el.size(); i++) l.add(get(i));
            return l;
        }

        /**
         * Turns a 1-based position into a 0-based index and fails as argument argIndex outside
         * 1..size; an empty list rejects every position.
         */
        int index(String func, int argIndex, int pos) {
            if (pos < 1 || pos > el.size()) {
                throw new InvalidFunctionArgException(func, argIndex, pos, "a list index between 1 and " + el.size());
            }
            return pos - 1;
        }
    }

    /**
     * The delimiter written wherever a new one is needed: the first character of delim, or a comma
     * when delim is empty.
     */
    static String first(String delim) {
        return delim.length() == 0 ? "," : delim.substring(0, 1);
    }

    private static String join(List<?> values, String delim) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(delim);
            sb.append(Cast._String(values.get(i)));
        }
        return sb.toString();
    }

    /** Calls a function argument (ListEach, ListMap…, Replace's callback) with args. */
    static Object call(UDFMethod f, Object... args) {
        try {
            return f.invoke(null, f.getName(), null, args);
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    public static String ListAppend(String s, String val, String delim) {
        // Appending to an empty list gives val alone; "a,b" with val "c" and delim ";," gives
        // "a,b;c".
        return s.length() == 0 ? val : s + first(delim) + val;
    }

    public static String ListPrepend(String s, String val, String delim) {
        return s.length() == 0 ? val : val + first(delim) + s;
    }

    public static String ListChangeDelims(String s, String delim) {
        // The old delimiter defaults to a comma, and empty elements are dropped.
        return ListChangeDelims(s, delim, ",", false);
    }

    public static String ListChangeDelims(String s, String newd, String oldd, boolean includeEmptyFields) {
        // Elements are rejoined with the whole of newd, which may be several characters, because
        // join is not given first(newd).
        return join(new Spans(s, oldd, includeEmptyFields, false).values(), newd);
    }

    public static int ListContains(String s, String subs, String d, boolean includeEmptyFields) {
        return contains(s, subs, d, includeEmptyFields, false);
    }

    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields) {
        return contains(s, subs, d, includeEmptyFields, true);
    }

    /**
     * Matches substrings, not whole elements, and returns the 1-based position of the first
     * element containing subs, or 0; "apple,pear" contains "ea" at 2.
     */
    private static int contains(String s, String subs, String d, boolean includeEmpty, boolean ignoreCase) {
        if (ignoreCase) subs = subs.toLowerCase(Locale.ROOT);
        List<String> v = new Spans(s, d, includeEmpty, false).values();
        for (int i = 0; i < v.size(); i++) {
            String e = ignoreCase ? v.get(i).toLowerCase(Locale.ROOT) : v.get(i);
            if (e.contains(subs)) return i + 1;
        }
        return 0;
    }

    /** The list without element pos and the delimiter after it (before it for the last element). */
    public static String ListDeleteAt(String s, int pos, String d, boolean includeEmptyFields) {
        Spans sp = new Spans(s, d, includeEmptyFields, false);
        int i = sp.index("ListDeleteAt", 2, pos);
        int from, to;
        // For "a,b,c" and pos 2, i is 1 and the cut runs from b's start 2 to c's start 4, giving
        // "a,c"; pos 3 takes the next branch, cutting from b's end 3 to c's end 5, giving "a,b".
        if (i + 1 < sp.size()) {
            from = sp.el.get(i)[0];
            to = sp.el.get(i + 1)[0];
        } else if (i > 0) {
            from = sp.el.get(i - 1)[1];
            to = sp.el.get(i)[1];
        } else {
            // A lone element is cut by itself, so any delimiters around it remain.
            from = sp.el.get(i)[0];
            to = sp.el.get(i)[1];
        }
        return s.substring(0, from) + s.substring(to);
    }

    public static int ListFind(String s, String val, String d, boolean includeEmptyFields) {
        // Whole-element, case-sensitive match; indexOf gives -1 when the value is absent, and the
        // + 1 turns that into 0.
        return new Spans(s, d, includeEmptyFields, false).values().indexOf(val) + 1;
    }

    public static int ListFindNoCase(String s, String val, String d, boolean includeEmptyFields) {
        List<String> v = new Spans(s, d, includeEmptyFields, false).values();
        for (int i = 0; i < v.size(); i++) {
            if (v.get(i).equalsIgnoreCase(val)) return i + 1;
        }
        return 0;
    }

    public static String ListFirst(String s, String delim, boolean includeEmptyFields) {
        Spans sp = new Spans(s, delim, includeEmptyFields, false);
        // An empty list gives "" instead of failing, unlike ListGetAt.
        return sp.size() == 0 ? "" : sp.get(0);
    }

    public static String ListLast(String s, String delim, boolean includeEmptyFields) {
        Spans sp = new Spans(s, delim, includeEmptyFields, false);
        return sp.size() == 0 ? "" : sp.get(sp.size() - 1);
    }

    /** The list without its first element and the delimiters that follow it. */
    public static String ListRest(String s, String delim, boolean includeEmptyFields) {
        Spans sp = new Spans(s, delim, includeEmptyFields, false);
        if (sp.size() < 2) return "";
        // With empty elements kept, everything after the first delimiter character stays, so
        // "a,,b" gives ",b"; without them the rest starts at the second element, giving "b".
        return includeEmptyFields ? s.substring(sp.el.get(0)[1] + 1) : s.substring(sp.el.get(1)[0]);
    }

    public static String ListGetAt(String s, int p, String delim, boolean includeEmptyFields) {
        Spans sp = new Spans(s, delim, includeEmptyFields, false);
        return sp.get(sp.index("ListGetAt", 2, p));
    }

    /** val put in before element p. */
    public static String ListInsertAt(String s, int p, String val, String d, boolean includeEmptyFields) {
        Spans sp = new Spans(s, d, includeEmptyFields, false);
        // val and first(d) go in at the start of element p, so "a,b" with p 2 and val "x" gives
        // "a,x,b"; p must name an existing element, so nothing can be inserted into an empty list.
        int at = sp.el.get(sp.index("ListInsertAt", 2, p))[0];
        return s.substring(0, at) + val + first(d) + s.substring(at);
    }

    public static String ListSetAt(String list, int position, String value, String delim, boolean includeEmptyFields) {
        Spans sp = new Spans(list, delim, includeEmptyFields, false);
        int[] e = sp.el.get(sp.index("ListSetAt", 2, position));
        // Only the element's own characters are replaced; the delimiters on either side stay as
        // they were.
        return list.substring(0, e[0]) + value + list.substring(e[1]);
    }

    public static int ListLen(String s, String delim) {
        // Counts non-empty elements, treating each delimiter character separately.
        return new Spans(s, delim, false, false).size();
    }

    public static int ListLen(String s, String delim, boolean includeEmptyFields, boolean multiCharDelimiter) {
        return new Spans(s, delim, includeEmptyFields, multiCharDelimiter).size();
    }

    public static List ListToArray(String s, String delim) {
        return ListToArray(s, delim, false, false);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields) {
        return ListToArray(s, delim, includeEmptyFields, false);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields, boolean isMultiCharDelimiter) {
        Array a = new Array();
        a.addAll(new Spans(s, delim, includeEmptyFields, isMultiCharDelimiter).values());
        return a;
    }

    /** The list without the delimiters at its start and end. */
    public static String ListTrim(String s, String delim) {
        // Only delimiter characters at the two ends are removed, so ",,a,,b," with "," gives
        // "a,,b".
        int b = 0, e = s.length();
        while (b < e && delim.indexOf(s.charAt(b)) >= 0) b++;
        while (e > b && delim.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(b, e);
    }

    /** Sorted by type numeric, text or textnocase, order asc or desc, joined by the first delimiter. */
    public static String ListSort(String list, String type, String order, String delimiter,
                                  boolean includeEmptyField, boolean localeSensitive) {
        List<String> v = new Spans(list, delimiter, includeEmptyField, false).values();
        Comparator<String> c;
        String t = type.trim().toLowerCase(Locale.ROOT);
        // Every element is checked before sorting, so a non-number fails as argument 2 naming that
        // element rather than partway through the sort.
        if (t.equals("numeric")) {
            for (String e : v) {
                try {
                    Cast._double(e);
                } catch (RuntimeException ex) {
                    throw new InvalidFunctionArgException("ListSort", 2, e, "a list of numbers for sort type numeric");
                }
            }
            c = Comparator.comparingDouble(Cast::_double);
        } else if (t.equals("text") || t.equals("textnocase")) {
            boolean noCase = t.equals("textnocase");
            if (localeSensitive) {
                Collator col = Collator.getInstance();
                // The collator uses the default locale; SECONDARY strength ignores differences of
                // case, while TERTIARY does not.
                col.setStrength(noCase ? Collator.SECONDARY : Collator.TERTIARY);
                c = col::compare;
            } else {
                // Without localeSensitive, text compares UTF-16 code units, so "B" sorts before
                // "a"; textnocase folds case first.
                c = noCase ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder();
            }
        } else {
            throw new InvalidSortTypeException(type);
        }
        // The type is checked before the order, so a bad type is the error reported even when the
        // order is bad too.
        String o = order.trim().toLowerCase(Locale.ROOT);
        if (o.equals("desc")) c = c.reversed();
        else if (!o.equals("asc")) throw new InvalidSortOrderException(order);
        v.sort(c);
        return join(v, first(delimiter));
    }

    /** Sorted by sortFunc(a, b), which returns a negative number, 0 or a positive one. */
    public static String ListSort(String list, UDFMethod sortFunc, String delimiter, boolean includeEmptyField) {
        List<String> v = new Spans(list, delimiter, includeEmptyField, false).values();
        // Only the sign of the callback's result is used, so 0.4 counts as 1 and -3 as -1; the
        // sort is consistent only if the callback is.
        v.sort((a, b) -> (int) Math.signum(Cast._double(call(sortFunc, a, b))));
        return join(v, first(delimiter));
    }

    public static int ListValueCount(String list, String value, String delimiters) {
        int n = 0;
        // Empty elements never count, because includeEmpty is false here.
        for (String e : new Spans(list, delimiters, false, false).values()) if (e.equals(value)) n++;
        return n;
    }

    public static int ListValueCountNoCase(String list, String value, String delimiters) {
        int n = 0;
        for (String e : new Spans(list, delimiters, false, false).values()) if (e.equalsIgnoreCase(value)) n++;
        return n;
    }

    /** Each element (elements "ALL") or each non-numeric element ("CHAR") put between qualifiers. */
    public static String ListQualify(String list, String qualifier, String delim, String elements, boolean includeEmptyFields) {
        // With CHAR, numbers stay bare and everything else is quoted; any other value of elements
        // quotes every element.
        boolean charOnly = "CHAR".equalsIgnoreCase(elements);
        List<String> v = new Spans(list, delim, includeEmptyFields, false).values();
        for (int i = 0; i < v.size(); i++) {
            String e = v.get(i);
            if (!charOnly || !isNumber(e)) v.set(i, qualifier + e + qualifier);
        }
        return join(v, first(delim));
    }

    /**
     * An element counts as numeric when Double.parseDouble accepts its trimmed text, so " 3.5 "
     * and "1e3" stay unqualified.
     */
    private static boolean isNumber(String e) {
        try {
            Double.parseDouble(e.trim());
            return e.trim().length() > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static String ListRemoveDuplicates(String list, String delim, boolean caseInsensitive) {
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (String e : new Spans(list, delim, false, false).values()) {
            // The first spelling of each value keeps its place, and later repeats are dropped, or
            // with caseInsensitive, repeats that differ only in case; empty elements are always
            // dropped.
            if (seen.add(caseInsensitive ? e.toLowerCase(Locale.ROOT) : e)) out.add(e);
        }
        return join(out, first(delim));
    }

    public static void ListEach(String s, UDFMethod function, String delim, boolean includeEmptyFields) {
        List<String> v = new Spans(s, delim, includeEmptyFields, false).values();
        // The callback receives the element, its 1-based index and the original list, and its
        // result is ignored.
        for (int i = 0; i < v.size(); i++) call(function, v.get(i), i + 1, s);
    }

    /** The elements for which function(element, index, list) is true. */
    public static String ListFilter(String v, UDFMethod function, String delim, boolean includeEmptyFields) {
        List<String> in = new Spans(v, delim, includeEmptyFields, false).values();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            // The callback's result must convert through Cast._boolean.
            if (Cast._boolean(call(function, in.get(i), i + 1, v))) out.add(in.get(i));
        }
        return join(out, first(delim));
    }

    /** Each element replaced by mapFunc(element, index, list). */
    public static String ListMap(String list, UDFMethod mapFunc, String delim, boolean includeEmptyFields) {
        List<String> in = new Spans(list, delim, includeEmptyFields, false).values();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) out.add(call(mapFunc, in.get(i), i + 1, list));
        // join turns each callback result into a string with Cast._String.
        return join(out, first(delim));
    }

    /** reduceFunc(accumulated, element, index, list) over the elements, starting with initialVal. */
    public static Object ListReduce(String list, UDFMethod reduceFunc, Object initialVal, String delim, boolean includeEmptyFields) {
        List<String> in = new Spans(list, delim, includeEmptyFields, false).values();
        Object acc = initialVal;
        // An empty list returns initialVal unchanged, without calling reduceFunc.
        for (int i = 0; i < in.size(); i++) acc = call(reduceFunc, acc, in.get(i), i + 1, list);
        return acc;
    }
}
