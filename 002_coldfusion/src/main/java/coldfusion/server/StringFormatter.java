/*
 * Serves two roles. The instance format stores any setting as its toString text, with null staying
 * null. The static methods escape or reshape text for HTML, XML and JavaScript. scriptFormat
 * builds an assignment statement and hands the value to the recursive script. script chooses a
 * literal form by type and passes every quoted text, map keys included, through jsStringFormat.
 */
package coldfusion.server;

import coldfusion.runtime.Cast;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores a setting as its text. Its static members are the text formatting functions:
 * ParagraphFormat, HTMLEditFormat, HTMLCodeFormat, XMLFormat, JSStringFormat and ToScript.
 */
public class StringFormatter implements Formatter {
    public Object format(Object value, Service service, String valuename) {
        return value == null ? null : value.toString();
    }

    /** Blank lines become paragraph tags, other line breaks spaces. */
    public static String paragraphFormat(String s) {
        // Line endings become \n first, so Windows and old Mac breaks split alike. A blank line,
        // even one holding spaces, separates paragraphs: "a\nb\n\nc" gives "a b", a paragraph tag,
        // then "c".
        String[] paragraphs = s.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.length; i++) {
            // The tag goes only between paragraphs, never before the first or after the last.
            if (i > 0) sb.append("\r\n<P>\r\n");
            sb.append(paragraphs[i].replace('\n', ' '));
        }
        return sb.toString();
    }

    /** &amp;, &lt;, &gt; and &quot; as entities; with version -1 line breaks are dropped too. */
    public static String htmlEditFormat(String html, double version) {
        StringBuilder sb = new StringBuilder(html.length() + 16);
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r':
                case '\n':
                    // Only the exact value -1 drops CR and LF; any other version keeps them.
                    if (version != -1) sb.append(c);
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** htmlEditFormat inside a PRE block. */
    public static String htmlCodeFormat(String html, double version) {
        return "<PRE>" + htmlEditFormat(html, version) + "</PRE>";
    }

    public static String xmlFormat(String text) {
        return xmlFormat(text, false);
    }

    /**
     * The five XML special characters as entities and other control characters as character
     * references; escapeNewSet also writes tab, line feed and carriage return as references.
     */
    public static String xmlFormat(String text, boolean escapeNewSet) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    boolean whitespace = c == '\t' || c == '\n' || c == '\r';
                    // Other controls below 0x20 become hex references, so char 1 is written
                    // "&#x1;". Tab, LF and CR pass through unchanged unless escapeNewSet is set,
                    // in which case LF becomes "&#xa;".
                    if ((c < 0x20 && !whitespace) || (whitespace && escapeNewSet)) sb.append("&#x").append(Integer.toHexString(c)).append(';');
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text as the inside of a JavaScript string literal. */
    public static String jsStringFormat(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // Each character is handled once, so the backslashes added for quotes and controls
                // are never escaped again.
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * JavaScript that sets assignTo to the value (ToScript): strings, numbers, booleans, dates,
     * arrays and structs become literals. Without preserveWhitespace, runs of whitespace in strings
     * are made one space. With useTopLevelScope the variable is set on the top-level window.
     */
    public static String scriptFormat(Object variable, String assignTo, boolean preserveWhitespace, boolean useTopLevelScope) {
        StringBuilder sb = new StringBuilder();
        // The prefix goes before the name, so "x" becomes "top.x = ...;".
        if (useTopLevelScope) sb.append("top.");
        sb.append(assignTo).append(" = ");
        script(sb, variable, preserveWhitespace);
        return sb.append(';').toString();
    }

    private static void script(StringBuilder sb, Object v, boolean preserveWhitespace) {
        // Type checks run in order: null, Boolean or Number, Date, List, Map. Everything else is
        // cast to a quoted string.
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Boolean || v instanceof Number) {
            // Numbers use Java's toString, so a Double 1.0 is written "1.0".
            sb.append(v);
        } else if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            // Calendar.MONTH is zero-based like the month of a JavaScript Date, so it is passed
            // unchanged. The fields follow the JVM default time zone.
            sb.append("new Date(").append(c.get(Calendar.YEAR)).append(',').append(c.get(Calendar.MONTH)).append(',')
              .append(c.get(Calendar.DAY_OF_MONTH)).append(',').append(c.get(Calendar.HOUR_OF_DAY)).append(',')
              .append(c.get(Calendar.MINUTE)).append(',').append(c.get(Calendar.SECOND)).append(')');
        } else if (v instanceof List) {
            sb.append('[');
            List l = (List) v;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                script(sb, l.get(i), preserveWhitespace);
            }
            sb.append(']');
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                if (!first) sb.append(',');
                first = false;
                // Keys are lower-cased and quoted, so a key "Name" is written as "name".
                sb.append('"').append(jsStringFormat(String.valueOf(e.getKey()).toLowerCase())).append("\":");
                script(sb, e.getValue(), preserveWhitespace);
            }
            sb.append('}');
        } else {
            String s = Cast._String(v);
            // Whitespace folding applies to every string value but not to map keys: "  a \n b "
            // becomes "a b".
            if (!preserveWhitespace) s = s.trim().replaceAll("\\s+", " ");
            sb.append('"').append(jsStringFormat(s)).append('"');
        }
    }
}
