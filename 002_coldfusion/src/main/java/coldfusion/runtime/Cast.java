/*
 * Converts CFML values between booleans, numbers, strings, dates, structs, arrays and binary, and
 * boxes primitives for compiled code. The Object overloads dispatch on the runtime class and fall
 * through to the typed ones, with parseNumber as the one strict reader of numeric strings. Each
 * failure throws a conversion exception whose public fields hold a description of the value made
 * by describe. _cast picks a converter by target class, while findCastMethod and assignable let
 * the compiler pick an overload by name. The only state is the JAVA_TYPES table, filled once when
 * the class loads.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The CFML conversions between values. A CFML value is untyped: the same value is read as a
 * boolean, a number, a string or a date wherever the code needs one, and these methods make that
 * conversion or throw a conversion exception that names the value.
 * <ul>
 * <li>booleans: true/false, yes/no (any case) and numbers (0 is false);</li>
 * <li>numbers: numeric strings (blanks around them allowed), booleans (1/0) and dates, which are
 * the OLE day number (days since 30 December 1899, the time as a fraction);</li>
 * <li>dates: dates, OLE day numbers and the date strings OleDateTime.parseCrazyDate reads;</li>
 * <li>strings: simple values; whole numbers print without a fraction and dates as
 * {ts 'yyyy-mm-dd hh:mm:ss'}. Structs, arrays and queries are not strings.</li>
 * </ul>
 * The converters are named after their target type ("_" + type) so that the compiler can find
 * them with findCastMethod.
 */
public final class Cast {
    private Cast() {
    }

    // ---------------------------------------------------------------- boolean

    public static boolean _boolean(boolean b) {
        return b;
    }

    /**
     * NaN is not equal to 0, so NaN reads as true.
     */
    public static boolean _boolean(double d) {
        return d != 0;
    }

    public static boolean _boolean(String s) {
        if (s == null) throw new BooleanConversionException(null);
        // Blanks around the text are ignored, so " Yes " is true.
        String t = s.trim();
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes")) return true;
        if (t.equalsIgnoreCase("false") || t.equalsIgnoreCase("no")) return false;
        // Numeric strings fall back to their value: "0.0" is false, "-2" and "1e3" are true.
        Double d = parseNumber(t);
        if (d != null) return d.doubleValue() != 0;
        // The exception keeps the string as given, blanks included.
        throw new BooleanStringConversionException(s);
    }

    public static boolean _boolean(Object o) {
        if (o instanceof Boolean) return ((Boolean) o).booleanValue();
        if (o instanceof String) return _boolean((String) o);
        // Any Number counts, BigDecimal and NaN included; only a value of exactly 0 is false.
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        // A Character goes through the string rules: '1' is true, '0' false, 'y' throws.
        if (o instanceof Character) return _boolean(o.toString());
        // Null and every other type land here; describe shows null as [null].
        throw new BooleanConversionException(o);
    }

    // ---------------------------------------------------------------- numbers

    public static double _double(double d) {
        return d;
    }

    public static double _double(boolean b) {
        return b ? 1 : 0;
    }

    public static double _double(String s) {
        if (s == null) throw new NumberConversionException(null);
        String t = s.trim();
        // The number is tried first and the boolean words after: " 12 " gives 12, "yes" gives 1.
        // Date strings are not read here, only Date objects in the Object overload.
        Double d = parseNumber(t);
        if (d != null) return d.doubleValue();
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes")) return 1;
        if (t.equalsIgnoreCase("false") || t.equalsIgnoreCase("no")) return 0;
        throw new NumberConversionException(s);
    }

    public static double _double(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) return _double((String) o);
        if (o instanceof Boolean) return ((Boolean) o).booleanValue() ? 1 : 0;
        // A Date becomes its OLE day number, so a time of day shows as the fraction.
        if (o instanceof Date) return OleDateTime.toOleDays((Date) o);
        // Characters and keys are read through their text, so '7' gives 7.
        if (o instanceof Character || o instanceof Key) return _double(o.toString());
        // Null and other types, structs and arrays included, throw.
        throw new NumberConversionException(o);
    }

    public static float _float(Object o) {
        // Narrowing to float may lose digits, and values beyond the float range become infinite.
        return (float) _double(o);
    }

    /** Whole numbers pass unchanged; a fraction is rounded to the nearest whole number. */
    public static long _long(Object o) {
        // Integer box types pass exactly, with no trip through double.
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof BigInteger) return ((BigInteger) o).longValue();
        if (o instanceof String) {
            String t = ((String) o).trim();
            try {
                // '+42' and '42' parse exactly here, so whole numbers beyond 2^53 keep every
                // digit; anything else falls through.
                return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
            } catch (NumberFormatException e) {
                // not a plain whole number: read as a double below
            }
        }
        // Fractions round half up through Math.round: "2.5" gives 3, "-2.5" gives -2, and "yes"
        // gives 1.
        double d = _double(o);
        // NaN and infinity, as from "1e400", have no long value and are refused.
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberConversionException(o);
        return Math.round(d);
    }

    public static long _long(double d) {
        return Math.round(d);
    }

    public static int _int(Object o) {
        long l = _long(o);
        // Out-of-range values throw rather than wrap: "3000000000" fails here.
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) throw new NumberConversionException(o);
        return (int) l;
    }

    public static int _int(double d) {
        return (int) Math.round(d);
    }

    public static int _int(boolean b) {
        return b ? 1 : 0;
    }

    public static short _short(Object o) {
        int i = _int(o);
        // Range-checked like _int: 40000 throws, -32768 passes.
        if (i > Short.MAX_VALUE || i < Short.MIN_VALUE) throw new NumberConversionException(o);
        return (short) i;
    }

    public static byte _byte(Object o) {
        int i = _int(o);
        // Range-checked: 200 throws, -128 passes.
        if (i > Byte.MAX_VALUE || i < Byte.MIN_VALUE) throw new NumberConversionException(o);
        return (byte) i;
    }

    /** A one-character string is that character; a number is the character with that code. */
    public static char _char(Object o) {
        if (o instanceof Character) return ((Character) o).charValue();
        if (o instanceof String && ((String) o).length() == 1) return ((String) o).charAt(0);
        // A number is truncated by intValue and then taken as a char code: 65 and 65.9 both give
        // 'A'. Strings of any other length and null throw.
        if (o instanceof Number) return (char) ((Number) o).intValue();
        throw new NumberConversionException(o);
    }

    public static BigDecimal _BigDecimal(Object o) {
        // A BigDecimal is returned as the same instance, not copied.
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof BigInteger) return new BigDecimal((BigInteger) o);
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof String) {
            String t = ((String) o).trim();
            try {
                // A numeric string keeps its exact decimal value: "0.1" stays 0.1 with no trip
                // through double.
                return new BigDecimal(t.startsWith("+") ? t.substring(1) : t);
            } catch (NumberFormatException e) {
                // booleans and the like: read as a double below
            }
        }
        double d = _double(o);
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberConversionException(o);
        // BigDecimal.valueOf goes through Double.toString, so "true" gives 1.0 and a double 0.1
        // gives 0.1, not its binary expansion.
        return BigDecimal.valueOf(d);
    }

    /** A decimal number with an optional sign and exponent, or null. */
    private static Double parseNumber(String t) {
        // Accepts an optional sign, digits with at most one dot, and an optional exponent with at
        // least one digit, and nothing else: ".5", "5." and "+1e-3" pass, while "1e", "0x10",
        // "1,000" and "NaN" give null.
        int n = t.length();
        if (n == 0) return null;
        int i = 0;
        char c = t.charAt(0);
        if (c == '+' || c == '-') i++;
        int digits = 0;
        boolean dot = false;
        for (; i < n; i++) {
            c = t.charAt(i);
            // Only ASCII digits count in the mantissa, so Double.valueOf never sees a character it
            // rejects.
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                break;
            }
        }
        // At least one digit is required, so a lone sign or dot, and the words NaN and Infinity,
        // give null.
        if (digits == 0) return null;
        if (i < n && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            i++;
            if (i < n && (t.charAt(i) == '+' || t.charAt(i) == '-')) i++;
            int expDigits = 0;
            // The check against 128 keeps the exponent to ASCII digits, since Character.isDigit
            // also accepts other scripts' digits.
            for (; i < n && Character.isDigit(t.charAt(i)) && t.charAt(i) < 128; i++) expDigits++;
            if (expDigits == 0) return null;
        }
        // Trailing text such as "12abc" or a second dot as in "1.2.3" stops the loop early and
        // gives null.
        if (i != n) return null;
        // The text already matches a form Double.valueOf accepts, so this does not throw; an
        // exponent that is too large gives infinity.
        return Double.valueOf(t);
    }

    // ---------------------------------------------------------------- strings

    public static String _String(boolean b) {
        return b ? "true" : "false";
    }

    public static String _String(double d) {
        // Whole values below 1e15 in magnitude print without a fraction: 3.0 gives "3" and -0.0
        // gives "0", while 2.5, 1e15 and NaN go to Double.toString ("2.5", "1.0E15", "NaN").
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    public static String _String(long l) {
        return Long.toString(l);
    }

    public static String _String(int i) {
        return Integer.toString(i);
    }

    public static String _String(Object o) {
        // Null prints as the empty string instead of throwing.
        if (o == null) return "";
        if (o instanceof String) return (String) o;
        // A Float is widened first, so 1.5f prints "1.5" but 0.1f prints "0.10000000149011612".
        if (o instanceof Double || o instanceof Float) return _String(((Number) o).doubleValue());
        // toPlainString never uses an exponent, so 1E+3 prints "1000".
        if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
        if (o instanceof Number || o instanceof Character) return o.toString();
        if (o instanceof Boolean) return _String(((Boolean) o).booleanValue());
        if (o instanceof OleDateTime) return o.toString();
        // A plain Date is wrapped in OleDateTime to get the {ts ...} form.
        if (o instanceof Date) return new OleDateTime((Date) o).toString();
        if (o instanceof char[]) return new String((char[]) o);
        // Complex values refuse to print; any other object falls through to its own toString.
        if (o instanceof Map || o instanceof Collection || o instanceof Object[] || o instanceof byte[]
                || o instanceof coldfusion.sql.Table) {
            throw new StringConversionException(o);
        }
        return o.toString();
    }

    // ---------------------------------------------------------------- dates

    public static Date _Date(double oleDays) {
        return OleDateTime.fromOleDays(oleDays);
    }

    public static Date _Date(Object o) {
        if (o instanceof Date) return (Date) o;
        // Numbers are OLE day numbers: 1.5 is noon on the day after day 0.
        if (o instanceof Number) return OleDateTime.fromOleDays(((Number) o).doubleValue());
        if (o instanceof String) {
            String s = ((String) o).trim();
            Double d = parseNumber(s);
            // A numeric string is always read as a day count and never handed to parseCrazyDate,
            // so an all-digit string never becomes a date through that parser.
            if (d != null) return OleDateTime.fromOleDays(d.doubleValue());
            Date date = null;
            try {
                // A parser exception is treated like a null result: both end in a
                // DateConversionException.
                date = OleDateTime.parseCrazyDate(s);
            } catch (RuntimeException e) {
                // not a date
            }
            if (date != null) return date;
        }
        // Null, booleans and other types throw.
        throw new DateConversionException(o);
    }

    // ---------------------------------------------------------------- collections

    /**
     * A map as it stands. A query gives its columns (each an array of its values) with
     * RecordCount, CurrentRow (1 outside a loop over it) and ColumnList; an exception gives Type
     * (a Java exception's class name), Message, Detail and its fields.
     */
    public static Map _Map(Object o) {
        // A Map is returned as it stands, so writes through the result reach the original.
        if (o instanceof Map) return (Map) o;
        if (o instanceof coldfusion.xml.XmlNodeList) {
            // an XML node read by key, as xmlSearch(x, path)[1].xmlText: the keys its get finds
            coldfusion.xml.XmlNodeList node = (coldfusion.xml.XmlNodeList) o;
            // The view answers only get and containsKey; its entrySet is empty, so size, isEmpty
            // and iteration see no keys.
            return new java.util.AbstractMap() {
                public Object get(Object key) { return node.get(String.valueOf(key)); }
                public boolean containsKey(Object key) { return get(key) != null; }
                public java.util.Set entrySet() { return java.util.Collections.emptySet(); }
            };
        }
        if (o instanceof coldfusion.sql.Table) {
            coldfusion.sql.Table t = (coldfusion.sql.Table) o;
            // A new case-insensitive map is built on each call, so recordcount finds RecordCount
            // and adding or removing keys leaves the query unchanged.
            Map m = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            String[] names = t.getColumnNames();
            for (int c = 0; c < names.length; c++) {
                Array column = new Array(1, Math.max(t.getRowCount(), 1));
                for (int r = 0; r < t.getRowCount(); r++) {
                    column.add(t.getRow(r).getColumn(c));
                }
                m.put(names[c], column);
            }
            // These are put after the columns, so a column whose name equals one of these keys in
            // any case is replaced.
            m.put("RecordCount", Integer.valueOf(t.getRowCount()));
            // Reported as getCurrentRow() + 1 for a QueryTable; any other Table always reports 1.
            m.put("CurrentRow", Integer.valueOf(t instanceof coldfusion.sql.QueryTable ? ((coldfusion.sql.QueryTable) t).getCurrentRow() + 1 : 1));
            // The names are joined in getColumnNames order with commas and no spaces.
            m.put("ColumnList", String.join(",", names));
            return m;
        }
        if (o instanceof Throwable) {
            Throwable e = (Throwable) o;
            Map m = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            // Public instance fields become keys, such as the value field of the conversion
            // exceptions below; a field named type gives way to the Type entry put later, since
            // keys ignore case.
            for (Field f : e.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // Null fields are left out.
                    if (f.get(e) != null) m.put(f.getName(), f.get(e));
                } catch (IllegalAccessException ignored) {
                    // field of a class this code may not read
                }
            }
            // NumberConversionException is a NumberFormatException, not a NeoException, so it is
            // given "Expression" here; other Java exceptions give their class name, as in
            // java.lang.IllegalStateException.
            m.put("Type", e instanceof NeoException ? ((NeoException) e).getType()
                    : e instanceof NumberConversionException ? "Expression" : e.getClass().getName());
            m.put("Message", e.getMessage());
            // Non-CFML exceptions get an empty Detail.
            m.put("Detail", e instanceof NeoException ? ((NeoException) e).getDetail() : "");
            return m;
        }
        throw new StructConversionException(o);
    }

    public static List _List(Object o) {
        if (o instanceof List) return (List) o;
        // Java arrays, primitive ones included, are copied through _Array; null throws.
        if (o != null && o.getClass().isArray()) return _Array(o);
        throw new ArrayConversionException(o);
    }

    /** What for (x in value) walks: the rows of a query as structs, else the elements of a list or array. */
    public static List _ForInList(Object o) {
        // Only a QueryTable is walked by rows; any other value goes to _List and throws unless it
        // is a List or a Java array.
        if (!(o instanceof coldfusion.sql.QueryTable)) return _List(o);
        Array rows = new Array(1);
        // Rows are numbered from 1 as QueryGetRow takes them; a query with no rows gives an empty
        // array.
        for (int r = 1; r <= ((coldfusion.sql.QueryTable) o).getRowCount(); r++) rows.add(QueryFunction.QueryGetRow(o, r));
        return rows;
    }

    /** A CFML array as it stands; other lists and Java arrays are copied into a new one. */
    public static FastArray _Array(Object o) {
        // A FastArray is returned unchanged, so changes made through it reach the caller's array.
        if (o instanceof FastArray) return (FastArray) o;
        if (o instanceof Collection) {
            Collection c = (Collection) o;
            Array a = new Array(1, Math.max(c.size(), 1));
            // Other collections are copied in their iteration order.
            a.addAll(c);
            return a;
        }
        if (o != null && o.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(o);
            Array a = new Array(1, Math.max(length, 1));
            // Reflection boxes each element of a primitive array: int[]{1, 2} gives Integer 1 and
            // 2.
            for (int i = 0; i < length; i++) a.add(java.lang.reflect.Array.get(o, i));
            return a;
        }
        throw new ArrayConversionException(o);
    }

    /** Binary data as it stands; a string gives its UTF-8 bytes. */
    public static byte[] _Binary(Object o) {
        if (o instanceof byte[]) return (byte[]) o;
        // Each character is encoded as UTF-8, so "é" gives two bytes.
        if (o instanceof String) return ((String) o).getBytes(StandardCharsets.UTF_8);
        throw new BinaryConversionException(o);
    }

    // ---------------------------------------------------------------- boxing, used by the compiler

    public static Object _Object(boolean b) {
        return Boolean.valueOf(b);
    }

    public static Object _Object(int i) {
        return Integer.valueOf(i);
    }

    public static Object _Object(long l) {
        return Long.valueOf(l);
    }

    public static Object _Object(double d) {
        return Double.valueOf(d);
    }

    public static Object _Object(char c) {
        return Character.valueOf(c);
    }

    // ---------------------------------------------------------------- by class

    /**
     * Converts value to the given class (primitive classes give their wrapper). Values already of
     * the class pass unchanged.
     */
    public static Object _cast(Object value, Class type) {
        // Object takes any value unchanged, null included.
        if (type == Object.class) return value;
        if (type.isPrimitive()) {
            // Null reaches the primitive converters and throws in them: _int(null) fails in
            // _double.
            if (type == boolean.class) return Boolean.valueOf(_boolean(value));
            if (type == int.class) return Integer.valueOf(_int(value));
            if (type == long.class) return Long.valueOf(_long(value));
            if (type == double.class) return Double.valueOf(_double(value));
            if (type == float.class) return Float.valueOf(_float(value));
            if (type == short.class) return Short.valueOf(_short(value));
            if (type == byte.class) return Byte.valueOf(_byte(value));
            if (type == char.class) return Character.valueOf(_char(value));
            // Only void.class can get here among the primitive classes.
            throw new ClassConversionException(value, type);
        }
        // For reference types null passes as null and a value already of the type is not
        // converted.
        if (value == null || type.isInstance(value)) return value;
        if (type == String.class) return _String(value);
        if (type == Boolean.class) return Boolean.valueOf(_boolean(value));
        if (type == Integer.class) return Integer.valueOf(_int(value));
        if (type == Long.class) return Long.valueOf(_long(value));
        // Number.class is met with a Double, whatever the source type.
        if (type == Double.class || type == Number.class) return Double.valueOf(_double(value));
        if (type == Float.class) return Float.valueOf(_float(value));
        if (type == Short.class) return Short.valueOf(_short(value));
        if (type == Byte.class) return Byte.valueOf(_byte(value));
        if (type == Character.class) return Character.valueOf(_char(value));
        if (type == BigDecimal.class) return _BigDecimal(value);
        // toBigInteger drops the fraction: "2.7" gives 2, while _int would round it to 3.
        if (type == BigInteger.class) return _BigDecimal(value).toBigInteger();
        if (type == Date.class) return _Date(value);
        if (type == OleDateTime.class) {
            Date d = _Date(value);
            // A plain Date is wrapped; an OleDateTime passes as it is.
            return d instanceof OleDateTime ? d : new OleDateTime(d);
        }
        if (type == Map.class) return _Map(value);
        if (type == List.class || type == Collection.class) return _List(value);
        if (type == FastArray.class || type == Array.class) {
            FastArray a = _Array(value);
            // When Array is wanted and _Array gives another FastArray, the elements are copied
            // into a new Array.
            if (type.isInstance(a)) return a;
            Array copy = new Array();
            copy.addAll(a);
            return copy;
        }
        if (type == byte[].class) return _Binary(value);
        // Other array types convert element by element: int[] from the list ["1", "2.6"] gives {1,
        // 3}. value is non-null here because null returned earlier.
        if (type.isArray() && (value instanceof List || value.getClass().isArray())) {
            return toJavaArray(type.getComponentType(), _List(value));
        }
        throw new ClassConversionException(value, type);
    }

    /**
     * A Java array of the named element type ("int", "string", "bigdecimal", … or a class name)
     * holding the list's values, each converted.
     */
    public static Object toJavaArray(String elementType, List list) {
        // The lookup ignores case, so "INT" and "String" hit the table; other names go to
        // Class.forName and must be fully qualified, as in java.util.Date.
        Class type = JAVA_TYPES.get(elementType);
        if (type == null) {
            try {
                type = Class.forName(elementType);
            } catch (ClassNotFoundException e) {
                // The type named in the exception is the given name with [] appended, as in
                // "Foo[]".
                throw new ClassConversionException(list, elementType + "[]");
            }
        }
        return toJavaArray(type, list);
    }

    private static Object toJavaArray(Class elementType, List list) {
        // Any element that fails to convert throws out of _cast, so no partly filled array is
        // returned. Array.set unboxes the values _cast returns for primitive element types.
        Object array = java.lang.reflect.Array.newInstance(elementType, list.size());
        for (int i = 0; i < list.size(); i++) {
            java.lang.reflect.Array.set(array, i, _cast(list.get(i), elementType));
        }
        return array;
    }

    /**
     * Keys ignore case; names not found here fall back to Class.forName.
     */
    private static final Map<String, Class> JAVA_TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        JAVA_TYPES.put("byte", byte.class);
        JAVA_TYPES.put("char", char.class);
        JAVA_TYPES.put("short", short.class);
        JAVA_TYPES.put("int", int.class);
        JAVA_TYPES.put("long", long.class);
        JAVA_TYPES.put("float", float.class);
        JAVA_TYPES.put("double", double.class);
        JAVA_TYPES.put("boolean", boolean.class);
        JAVA_TYPES.put("string", String.class);
        JAVA_TYPES.put("bigdecimal", BigDecimal.class);
    }

    // ---------------------------------------------------------------- for the compiler

    /**
     * Whether the JVM converts a from value to a to value by itself: widening between primitives,
     * or a reference that is already of the type.
     */
    public static boolean assignable(Class to, Class from) {
        // Boxing is not counted: assignable(Integer.class, int.class) is false.
        // assignable(long.class, int.class) and assignable(Object.class, String.class) are true.
        if (to == from) return true;
        if (to.isPrimitive() != from.isPrimitive()) return false;
        if (!to.isPrimitive()) return to.isAssignableFrom(from);
        if (from == boolean.class || to == boolean.class) return false;
        // Each name is searched with its trailing comma, so the position marks the whole entry;
        // char and boolean are not in RANK and give -1.
        int f = RANK.indexOf(from.getName() + ","), t = RANK.indexOf(to.getName() + ",");
        // char widens only to int, long, float and double, so assignable(byte.class, char.class)
        // is false.
        if (from == char.class) return to == int.class || to == long.class || to == float.class || to == double.class;
        if (to == char.class) return false;
        // The target must lie further right than the source: int (11) to float (20) is true, long
        // (15) to int (11) is false.
        return f >= 0 && t > f;
    }

    /**
     * The order is the primitive widening order; each entry ends in a comma for the indexOf test
     * above.
     */
    private static final String RANK = "byte,short,int,long,float,double,";

    /**
     * The converter of this class for a value of class from to class to: the method named "_" and
     * the target type whose parameter takes from as it is, or else after widening or as Object.
     * Null when there is none.
     */
    public static Method findCastMethod(Class to, Class from) {
        // The name comes from castName: int gives "_int", byte[] gives "_Binary".
        String name = "_" + castName(to);
        Method byWidening = null, byObject = null;
        for (Method m : Cast.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != 1
                    || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class p = m.getParameterTypes()[0];
            // An exact parameter match returns at once, as with _boolean(String) for a String.
            if (p == from) return m;
            if (p == Object.class) {
                // The Object overload is kept only as the last resort.
                byObject = m;
            } else if (assignable(p, from)) {
                // Among widening matches the narrowest parameter wins, whatever order getMethods
                // lists them in: from short, "_String" picks _String(int) over _String(long) and
                // _String(double).
                if (byWidening == null || assignable(byWidening.getParameterTypes()[0], p)) {
                    byWidening = m;
                }
            }
        }
        // For a boxed source such as Integer no primitive parameter counts as widening, so the
        // Object overload is returned; a target with no converter, such as OleDateTime, gives
        // null.
        return byWidening != null ? byWidening : byObject;
    }

    private static String castName(Class c) {
        if (c.isPrimitive()) return c.getName();
        if (c == byte[].class) return "Binary";
        if (c == FastArray.class || c == Array.class) return "Array";
        // The simple name gives "_String", "_BigDecimal", "_Date", "_Map" and "_List".
        return c.getSimpleName();
    }

    // ---------------------------------------------------------------- exceptions

    /** The value cannot be read as a boolean. */
    public static class BooleanConversionException extends ExpressionException {
        public String value;

        public BooleanConversionException(Object value) {
            this.value = describe(value);
        }
    }

    /** The string is none of true, false, yes, no or a number. */
    public static class BooleanStringConversionException extends ExpressionException {
        public String value;

        public BooleanStringConversionException(String value) {
            this.value = value;
        }
    }

    /**
     * The value cannot be read as a number. It is a NumberFormatException, as callers that read
     * numbers expect; to cftry it is an Expression exception like the CFML ones.
     */
    public static class NumberConversionException extends NumberFormatException {
        public String value;

        public NumberConversionException(Object value) {
            // The message and the value field share describe's text: "abc" gives The value "abc"
            // cannot be converted to a number.
            super("The value " + describe(value) + " cannot be converted to a number.");
            this.value = describe(value);
        }
    }

    /** The value cannot be read as a date. */
    public static class DateConversionException extends ExpressionException {
        public String value;

        public DateConversionException(Object value) {
            this.value = describe(value);
        }
    }

    /** A complex value (struct, array, query, binary) cannot be used as a string. */
    public static class StringConversionException extends ExpressionException {
        public String type;

        public StringConversionException(Object value) {
            // Only the class name is kept, not the value itself.
            this.type = value.getClass().getName();
        }
    }

    /** The value cannot be used as a struct. */
    public static class StructConversionException extends ExpressionException {
        public String value;

        public StructConversionException(Object value) {
            this.value = describe(value);
        }
    }

    /** The value cannot be used as an array. */
    public static class ArrayConversionException extends ExpressionException {
        public String value;

        public ArrayConversionException(Object value) {
            this.value = describe(value);
        }
    }

    /** The value cannot be used as binary data. */
    public static class BinaryConversionException extends ExpressionException {
        public String value;

        public BinaryConversionException(Object value) {
            this.value = describe(value);
        }
    }

    /** The value cannot be converted to the class. */
    public static class ClassConversionException extends ExpressionException {
        public String value;
        public String type;

        public ClassConversionException(Object value, Object type) {
            this.value = describe(value);
            // The type is either a Class, shown by its name, or a text such as "Foo[]" from
            // toJavaArray.
            this.type = type instanceof Class ? ((Class) type).getName() : String.valueOf(type);
        }
    }

    /**
     * Simple values are quoted as they print, with no escaping: "abc" becomes "\"abc\"", a Date
     * uses its own toString, and an ArrayList becomes "of type java.util.ArrayList".
     */
    private static String describe(Object value) {
        if (value == null) return "[null]";
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date) {
            return "\"" + value + "\"";
        }
        return "of type " + value.getClass().getName();
    }
}
