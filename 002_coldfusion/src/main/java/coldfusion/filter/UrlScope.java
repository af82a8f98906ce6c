/*
 * Parses a query string into the URL scope. Names are decoded at once, while each value stays raw
 * in raw until decodeAll builds the joined, decoded strings in values. names keeps the first-seen
 * order that keys and size report. Because raw is kept, setEncoding can decode every parsed value
 * again, while a name assigned through bindName loses its raw entry and keeps the assigned value.
 */
package coldfusion.filter;

import coldfusion.runtime.Scope;
import coldfusion.util.CaseInsensitiveMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The URL scope: the parameters of the query string, decoded in the scope's encoding (UTF-8
 * unless SetEncoding changes it, which decodes them again).
 */
public class UrlScope extends Scope {
    protected final Map<Object, Object> values = new CaseInsensitiveMap<Object>();
    private final Map<Object, String[]> raw = new CaseInsensitiveMap<String[]>();
    private final ArrayList<String> names = new ArrayList<String>();
    private String encoding = "UTF-8";

    public UrlScope(String queryString) {
        if (queryString == null) return;
        for (String pair : queryString.split("&")) {
            // Empty pieces, as in "a=1&&b=2" or from a trailing '&', are skipped. A piece without
            // '=', such as "flag", becomes the name flag with an empty value.
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(name), value);
        }
        decodeAll();
    }

    /** Adds a raw (still encoded) value; values of a repeated name are joined with commas. */
    protected void add(String name, String rawValue) {
        String[] old = raw.get(name);
        if (old == null) {
            names.add(name);
            raw.put(name, new String[] { rawValue });
        } else {
            // The array grows by one, so "a=1&a=2" keeps raw {"1","2"}, which decodeAll joins as
            // "1,2".
            String[] more = new String[old.length + 1];
            System.arraycopy(old, 0, more, 0, old.length);
            more[old.length] = rawValue;
            raw.put(name, more);
        }
    }

    protected void decodeAll() {
        for (String name : names) {
            String[] parts = raw.get(name);
            // Names set through bindName have no raw entry left, so decoding again never
            // overwrites an assigned value.
            if (parts == null) continue;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(decode(parts[i]));
            }
            values.put(name, sb.toString());
        }
    }

    protected String decode(String s) {
        try {
            // URLDecoder turns '+' into a space. A malformed escape such as "%zz" raises
            // IllegalArgumentException, and the text is then kept as it came.
            return URLDecoder.decode(s, encoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** How many values the name has (a repeated name has several). */
    int valueCount(String name) {
        String[] v = raw.get(name);
        return v == null ? 0 : v.length;
    }

    public String getEncoding() {
        return encoding;
    }

    /** Decodes the raw values again in the given charset. */
    public void setEncoding(String encoding) {
        // An unknown or illegal charset name fails here, before the field changes, so the old
        // encoding and values stay intact.
        java.nio.charset.Charset.forName(encoding);
        this.encoding = encoding;
        decodeAll();
    }

    public Iterator keys() {
        return getNames();
    }

    protected Object resolveName(String name) {
        return values.get(name);
    }

    protected boolean containsName(String name) {
        return values.containsKey(name);
    }

    protected void bindName(String name, Object value) {
        if (!values.containsKey(name)) names.add(name);
        raw.remove(name);
        values.put(name, value);
    }

    protected void unbindName(String name) {
        values.remove(name);
        raw.remove(name);
        for (Iterator<String> i = names.iterator(); i.hasNext();) {
            if (i.next().equalsIgnoreCase(name)) i.remove();
        }
    }

    protected Iterator getNames() {
        // Iterates over a copy, so the scope can change while a caller walks its names.
        return new ArrayList<String>(names).iterator();
    }

    public int size() {
        return names.size();
    }
}
