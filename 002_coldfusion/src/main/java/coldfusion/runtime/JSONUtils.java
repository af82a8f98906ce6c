/*
 * Turns CFML values into JSON text and back, using a recursive writer and a recursive-descent
 * parser. serializeJSON first settles the query format; write then walks the value, sending
 * queries to writeQuery, numbers to number and every string to quote, while an identity map of
 * open containers rejects cycles. deserializeJSON strips the secure prefix, lets Parser read
 * exactly one value and fails on any trailing text; unless strictMapping is set, toQueries then
 * rebuilds queries from the serialized shapes. When asked to, both directions first hand the work
 * to the application's custom serializer, if one is configured and accepts JSON.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SerializeJSON, DeserializeJSON and IsJSON.
 * Serializing: a struct (any Map) becomes an object, an array or list an array, a query by rows
 * {"COLUMNS":[…],"DATA":[[…],…]}, by columns {"ROWCOUNT":n,"COLUMNS":[…],"DATA":{"col":[…]}}
 * or, queryFormat "struct", an array of one object a row; a date becomes "MMMM, dd yyyy HH:mm:ss",
 * binary data Base64 text. With secure the text is led by the secure-JSON prefix "//".
 * Deserializing gives Struct, Array, String, Boolean, Integer/Long/Double and null; without
 * strictMapping an object in one of the two query forms above becomes a query.
 */
public final class JSONUtils {

    /**
     * serializeJSON puts this before the JSON when secure is true, and deserializeJSON removes it
     * after trimming, so secured output reads back.
     */
    public static final String SECURE_JSON_PREFIX = "//";

    private JSONUtils() {
    }

    public static String serializeJSON(Object o) {
        // Boolean.FALSE selects the row query layout.
        return serializeJSON(o, Boolean.FALSE, false, false);
    }

    public static String serializeJSON(Object o, Object queryFormat) {
        return serializeJSON(o, queryFormat, false, false);
    }

    public static String serializeJSON(Object o, Object queryFormat, boolean secure) {
        return serializeJSON(o, queryFormat, secure, false);
    }

    /**
     * queryFormat is a boolean (true: by columns) or "row", "column" or "struct". With
     * useCustomSerializer the application's custom serializer does the work when it takes JSON.
     */
    public static String serializeJSON(Object o, Object queryFormat, boolean secure, boolean useCustomSerializer) {
        // This path returns the custom serializer's text unchanged, without the secure prefix;
        // when the serializer declines JSON, the built-in writer below runs instead.
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = getSerializerProxy();
            if (proxy != null) {
                try {
                    if (proxy.canSerialize("JSON")) return proxy.serialize(o, "JSON");
                } catch (Throwable t) {
                    // Any failure inside the custom serializer is rethrown unchecked through
                    // RuntimeWrapper.
                    throw new RuntimeWrapper(t);
                }
            }
        }
        // The format is resolved before anything is written, so a bad queryFormat throws before
        // any output exists.
        String format = queryFormat(queryFormat);
        StringBuilder sb = new StringBuilder();
        if (secure) sb.append(SECURE_JSON_PREFIX);
        // The identity map holds the structs and arrays currently being written; each call starts
        // with an empty one.
        write(sb, o, format, new java.util.IdentityHashMap<>());
        return sb.toString();
    }

    /**
     * Maps queryFormat to "row", "column" or "struct", ignoring case and surrounding spaces: null,
     * false, "no", "false" and blank give row, while true, "yes" and "true" give column; anything
     * else fails as argument 2.
     */
    private static String queryFormat(Object queryFormat) {
        if (queryFormat == null) return "row";
        if (queryFormat instanceof Boolean) return ((Boolean) queryFormat) ? "column" : "row";
        String f = queryFormat.toString().trim().toLowerCase(Locale.ROOT);
        if (f.equals("row") || f.equals("column") || f.equals("struct")) return f;
        if (f.equals("true") || f.equals("yes")) return "column";
        if (f.equals("false") || f.equals("no") || f.length() == 0) return "row";
        throw new InvalidFunctionArgException("SerializeJSON", 2, queryFormat, "row, column, struct or a boolean");
    }

    /**
     * Chooses the JSON form by the runtime type of o, testing types in this order; anything
     * unmatched reaches the last branch and is written as its quoted toString.
     */
    private static void write(StringBuilder sb, Object o, String format, Map<Object, Object> seen) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String || o instanceof Character) {
            // A Character becomes a one-character JSON string.
            quote(sb, o.toString());
        } else if (o instanceof Boolean) {
            sb.append(o.toString());
        } else if (o instanceof Number) {
            sb.append(number((Number) o));
        } else if (o instanceof Date) {
            // A new formatter is built for each date, with English month names whatever the
            // request locale, and the date is written as a string rather than a number.
            quote(sb, new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss", Locale.ENGLISH).format((Date) o));
        } else if (o instanceof byte[]) {
            // Binary data becomes standard Base64 text inside quotes; nothing marks it as binary,
            // so reading it back yields a plain string.
            quote(sb, Base64.getEncoder().encodeToString((byte[]) o));
        } else if (o instanceof char[]) {
            quote(sb, new String((char[]) o));
        } else if (o instanceof QueryTable) {
            writeQuery(sb, (QueryTable) o, format, seen);
        } else if (o instanceof Map) {
            // seen.put returns an earlier entry only when this same map is already open higher up,
            // that is, when it contains itself; the call then throws as argument 1 instead of
            // recursing forever.
            if (seen.put(o, o) != null) throw new InvalidFunctionArgException("SerializeJSON", 1, "(a struct that holds itself)", "a value without cycles");
            sb.append('{');
            boolean first = true;
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a null key is written as the string "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue(), format, seen);
            }
            sb.append('}');
            // Removing the map once its entries are written lets the same object appear again
            // elsewhere, say twice in one array, without being taken for a cycle.
            seen.remove(o);
        } else if (o instanceof List || o instanceof Object[]) {
            if (seen.put(o, o) != null) throw new InvalidFunctionArgException("SerializeJSON", 1, "(an array that holds itself)", "a value without cycles");
            // An object array is wrapped as a list view, but the cycle check keys on the array
            // object itself.
            List l = o instanceof List ? (List) o : java.util.Arrays.asList((Object[]) o);
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i), format, seen);
            }
            sb.append(']');
            seen.remove(o);
        } else {
            quote(sb, o.toString());
        }
    }

    /**
     * Writes a query in one of three layouts, reading rows 1-based from getField and columns by
     * position c + 1.
     */
    private static void writeQuery(StringBuilder sb, QueryTable q, String format, Map<Object, Object> seen) {
        String[] cols = q.getColumnList();
        int rows = q.getRecordCount();
        // Struct layout: an array with one object per row, keyed by the column names exactly as
        // they are, not upper-cased; zero rows give [].
        if (format.equals("struct")) {
            sb.append('[');
            for (int r = 1; r <= rows; r++) {
                if (r > 1) sb.append(',');
                sb.append('{');
                for (int c = 0; c < cols.length; c++) {
                    if (c > 0) sb.append(',');
                    quote(sb, cols[c]);
                    sb.append(':');
                    write(sb, q.getField(r, c + 1), format, seen);
                }
                sb.append('}');
            }
            sb.append(']');
            return;
        }
        boolean byColumn = format.equals("column");
        sb.append('{');
        // Only the column layout carries ROWCOUNT, and toQuery relies on it to tell the two
        // layouts apart.
        if (byColumn) sb.append("\"ROWCOUNT\":").append(rows).append(',');
        sb.append("\"COLUMNS\":[");
        for (int c = 0; c < cols.length; c++) {
            if (c > 0) sb.append(',');
            // Column names are upper-cased here and again as DATA keys, so the two match when read
            // back; for columns id and name with two rows, the row layout gives
            // {"COLUMNS":["ID","NAME"],"DATA":[[1,"a"],[2,"b"]]}.
            quote(sb, cols[c].toUpperCase(Locale.ROOT));
        }
        sb.append("],\"DATA\":");
        if (byColumn) {
            sb.append('{');
            for (int c = 0; c < cols.length; c++) {
                if (c > 0) sb.append(',');
                quote(sb, cols[c].toUpperCase(Locale.ROOT));
                sb.append(":[");
                for (int r = 1; r <= rows; r++) {
                    if (r > 1) sb.append(',');
                    write(sb, q.getField(r, c + 1), format, seen);
                }
                sb.append(']');
            }
            sb.append('}');
        } else {
            sb.append('[');
            for (int r = 1; r <= rows; r++) {
                if (r > 1) sb.append(',');
                sb.append('[');
                for (int c = 0; c < cols.length; c++) {
                    if (c > 0) sb.append(',');
                    write(sb, q.getField(r, c + 1), format, seen);
                }
                sb.append(']');
            }
            sb.append(']');
        }
        sb.append('}');
    }

    /**
     * Produces JSON number text: integer types and BigDecimal never use exponent notation, and
     * doubles keep Double.toString unless that contains an exponent.
     */
    private static String number(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            // JSON has no literal for NaN or infinity, so both are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) return "null";
            String s = Double.toString(d);
            // For example, 1.0E10 becomes 10000000000; a BigDecimal built from a double holds its
            // exact binary value, so a small fraction can expand to many digits.
            return s.indexOf('E') >= 0 ? new BigDecimal(d).stripTrailingZeros().toPlainString() : s;
        }
        if (n instanceof BigDecimal) return ((BigDecimal) n).toPlainString();
        return n.toString();
    }

    /**
     * Writes s as a JSON string literal, escaping quotes, backslashes, the named control
     * characters and the forward slash.
     */
    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '/': sb.append("\\/"); break;
                default:
                    // Other control characters become a backslash-u escape with four lowercase hex
                    // digits; U+2028 and U+2029 are escaped too, because JavaScript treats them as
                    // line breaks inside string literals.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    public static Object deserializeJSON(String s) {
        // strictMapping defaults to true here, so objects shaped like queries stay structs.
        return deserializeJSON(s, true, false);
    }

    /** A value that is not a string is handed back as it is. */
    public static Object deserializeJSON(Object s, boolean strictMapping) {
        // Any value that is not a string, including an already parsed struct, passes through
        // unchanged.
        if (!(s instanceof String)) return s;
        return deserializeJSON((String) s, strictMapping, false);
    }

    public static Object deserializeJSON(String s, boolean strictMapping, boolean useCustomSerializer) {
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = getSerializerProxy();
            if (proxy != null) {
                try {
                    if (proxy.canDeSerialize("JSON")) return proxy.deserialize(s, "JSON", null);
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
        }
        String text = s.trim();
        // The prefix is only looked for after trimming, so whitespace before "//" is allowed.
        if (text.startsWith(SECURE_JSON_PREFIX)) text = text.substring(SECURE_JSON_PREFIX.length());
        Parser p = new Parser(text);
        Object v = p.value();
        p.skipSpace();
        // Anything other than whitespace after the first complete value fails; "1 2" fails at
        // position 2.
        if (p.pos < text.length()) throw new JSONParseException(s, p.pos);
        return strictMapping ? v : toQueries(v);
    }

    public static boolean isJSON(Object s) {
        // A value that is not a string is false without any parsing.
        if (!(s instanceof String)) return false;
        try {
            deserializeJSON((String) s, true, false);
            return true;
        } catch (JSONParseException e) {
            return false;
        }
    }

    /** Objects in one of the serialized query forms turned into queries, looked for at every level. */
    private static Object toQueries(Object v) {
        if (v instanceof Map) {
            Map m = (Map) v;
            Object cols = m.get("COLUMNS"), data = m.get("DATA");
            // A struct counts as a query only if it has a COLUMNS list, a DATA value and nothing
            // else except an optional ROWCOUNT; a fourth key or a missing DATA leaves it a struct.
            if (cols instanceof List && data != null && (m.size() == 2 || (m.size() == 3 && m.containsKey("ROWCOUNT")))) {
                QueryTable q = toQuery((List) cols, data, m.get("ROWCOUNT"));
                // When toQuery rejects the shape, the struct is kept and its members are searched
                // instead.
                if (q != null) return q;
            }
            // Values are replaced in place; the key set is copied first so the loop does not walk
            // the live key view while putting into the map.
            for (Object k : new ArrayList<Object>(m.keySet())) m.put(k, toQueries(m.get(k)));
        } else if (v instanceof List) {
            List l = (List) v;
            for (int i = 0; i < l.size(); i++) l.set(i, toQueries(l.get(i)));
        }
        return v;
    }

    /**
     * Builds a query from the column layout (ROWCOUNT with a DATA object) or the row layout (no
     * ROWCOUNT and a DATA array), or returns null when the parts disagree.
     */
    private static QueryTable toQuery(List cols, Object data, Object rowCount) {
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(cols.get(i));
        if (rowCount != null && data instanceof Map) {
            int rows = Cast._int(rowCount);
            QueryTable q = new QueryTable(rows, names);
            for (int c = 0; c < names.length; c++) {
                Object col = ((Map) data).get(names[c]);
                // Each DATA entry is looked up by its column name as written in COLUMNS and must
                // be a list exactly ROWCOUNT long; one short or missing column rejects the whole
                // query.
                if (!(col instanceof List) || ((List) col).size() != rows) return null;
                for (int r = 0; r < rows; r++) q.setField(r + 1, c + 1, ((List) col).get(r));
            }
            return q;
        }
        if (rowCount == null && data instanceof List) {
            List rows = (List) data;
            QueryTable q = new QueryTable(rows.size(), names);
            for (int r = 0; r < rows.size(); r++) {
                // Every row must be a list with one value per column, so
                // {"COLUMNS":["A"],"DATA":[[1,2]]} stays a struct.
                if (!(rows.get(r) instanceof List) || ((List) rows.get(r)).size() != names.length) return null;
                List row = (List) rows.get(r);
                for (int c = 0; c < names.length; c++) q.setField(r + 1, c + 1, row.get(c));
            }
            return q;
        }
        // ROWCOUNT with an array DATA, or DATA of any other type, is not a query.
        return null;
    }

    /** The current application's custom serializer (this.customSerializer), or null. */
    public static SerializerProxyWrapper getSerializerProxy() {
        FusionContext fc = FusionContext.getCurrent();
        // Outside a request there is no context, and so no custom serializer.
        if (fc == null) return null;
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
        Map settings = appScope == null ? null : appScope.getApplicationSettingsMap();
        if (settings == null) return null;
        // The resolved proxy is cached in the application settings under CustomSerializerInstance
        // and that cache is checked first, so the component named by CustomSerializer is resolved
        // once per application.
        Object instance = settings.get("CustomSerializerInstance");
        if (instance instanceof SerializerProxyWrapper) return (SerializerProxyWrapper) instance;
        Object name = settings.get("CustomSerializer");
        if (name == null || name.toString().trim().length() == 0) return null;
        try {
            // A name that cannot be resolved throws, wrapped in RuntimeWrapper, instead of falling
            // back to the built-in code.
            SerializerProxyWrapper proxy = new SerializerProxyWrapper(TemplateProxyFactory.resolveName(name.toString(), fc.pageContext));
            settings.put("CustomSerializerInstance", proxy);
            return proxy;
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    /**
     * Single-pass recursive-descent reader over s; pos is the index of the next unread character
     * and is left just past each value read, and every method depends on that.
     */
    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        /**
         * The error reports the current pos, so callers first move pos to the offending character.
         */
        JSONParseException error() {
            return new JSONParseException(s, pos);
        }

        Object value() {
            skipSpace();
            // Empty or all-space input fails here, so "" is not JSON.
            if (pos >= s.length()) throw error();
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                // The first character decides the kind of value; literal then demands the whole
                // word, so "tru" fails.
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error();
            }
        }

        Object literal(String word, Object v) {
            if (!s.startsWith(word, pos)) throw error();
            pos += word.length();
            return v;
        }

        Struct object() {
            Struct m = new Struct();
            // Steps over the opening brace that value already saw.
            pos++;
            skipSpace();
            // Only a brace directly after the opening one makes an empty struct; a trailing comma,
            // as in {"a":1,}, fails because a key string must follow every comma.
            if (pos < s.length() && s.charAt(pos) == '}') {
                pos++;
                return m;
            }
            while (true) {
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '"') throw error();
                String key = string();
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != ':') throw error();
                pos++;
                m.put(key, value());
                skipSpace();
                if (pos >= s.length()) throw error();
                char c = s.charAt(pos++);
                if (c == '}') return m;
                if (c != ',') {
                    // Steps back so the error points at the unexpected character rather than past
                    // it.
                    pos--;
                    throw error();
                }
            }
        }

        Array array() {
            Array a = new Array();
            pos++;
            skipSpace();
            // As with objects, only an immediate ] is empty; [1,] fails because value finds ]
            // where a value must start.
            if (pos < s.length() && s.charAt(pos) == ']') {
                pos++;
                return a;
            }
            while (true) {
                a.add(value());
                skipSpace();
                if (pos >= s.length()) throw error();
                char c = s.charAt(pos++);
                if (c == ']') return a;
                if (c != ',') {
                    pos--;
                    throw error();
                }
            }
        }

        /**
         * Reads from the opening quote to the closing one, decoding escapes; raw control
         * characters are accepted as they are.
         */
        String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                // A backslash as the final character leaves the loop and fails as an unterminated
                // string.
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        // Exactly four hex digits must follow, and they become one UTF-16 char, so
                        // a character outside the BMP needs two escapes.
                        if (pos + 4 > s.length()) throw error();
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error();
                        }
                        pos += 4;
                        break;
                    // Any other escaped character stands for itself, which covers backslash-quote,
                    // double backslash and backslash-slash.
                    default: sb.append(e);
                }
            }
            // Reached when the input ends before a closing quote.
            throw error();
        }

        /**
         * Takes the longest run of digits, dots, signs and exponent letters, then lets BigInteger
         * or Double judge it; "1-2" is read as one token and fails.
         */
        Object number() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            while (pos < s.length() && "0123456789.eE+-".indexOf(s.charAt(pos)) >= 0) pos++;
            String n = s.substring(start, pos);
            try {
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                    BigInteger b = new BigInteger(n);
                    // Picks the smallest type that fits: 2147483647 has bitLength 31 and stays an
                    // Integer, 2147483648 has 32 and becomes a Long, and -2147483648 has 31 and
                    // stays an Integer; 64 bits or more fall through to Double.
                    if (b.bitLength() < 32) return Integer.valueOf(b.intValue());
                    if (b.bitLength() < 64) return Long.valueOf(b.longValue());
                }
                return Double.valueOf(n);
            } catch (NumberFormatException ex) {
                // Resets pos so the error points at the start of the bad number.
                pos = start;
                throw error();
            }
        }
    }

    /** Text that is not JSON; position is the 0-based place where reading stopped. */
    public static class JSONParseException extends ExpressionException {
        public String json;
        public int position;

        public JSONParseException(String json, int position) {
            this.json = json;
            this.position = position;
        }
    }
}
