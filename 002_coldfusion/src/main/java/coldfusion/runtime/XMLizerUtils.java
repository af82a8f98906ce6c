/*
 * Turns CFML values into a fixed XML element form and reads that form back. Both directions first
 * offer the work to the application's custom serializer when asked to and one is registered.
 * Otherwise write walks the value recursively into a StringBuilder, and on the way back the text
 * is parsed into a DOM and read rebuilds values element by element. Writing and reading share
 * ISO_DATE and the element names, so a change on one side must be matched on the other.
 */
package coldfusion.runtime;

import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * SerializeXML / DeserializeXML and the XML bodies of REST services. The form:
 * &lt;string&gt;, &lt;number&gt;, &lt;boolean&gt;, &lt;date&gt; (ISO 8601), &lt;binary&gt; (Base64),
 * &lt;null/&gt;, &lt;struct&gt; of &lt;entry name="…"&gt;, &lt;array size="n"&gt; of &lt;item index="i"&gt;
 * and &lt;query&gt; with &lt;columnnames&gt;&lt;column name="…"/&gt;… and &lt;rows&gt;&lt;row&gt;&lt;column&gt;….
 * With useCustomSerializer the application's custom serializer does the work when it takes XML.
 */
public final class XMLizerUtils {

    /**
     * Millisecond precision with the offset written as Z or ±hh:mm; formatting uses the JVM's
     * default zone, and parsing honours the offset in the text.
     */
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private XMLizerUtils() {
    }

    public static String serializeXML(Object o, boolean useCustomSerializer) throws SerializationException {
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = JSONUtils.getSerializerProxy();
            if (proxy != null) {
                try {
                    // Only a proxy that says it can write XML takes over, and any error it raises
                    // reaches the caller wrapped in a RuntimeWrapper rather than as a
                    // SerializationException.
                    if (proxy.canSerialize("XML")) return proxy.serialize(o, "XML");
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) throws SerializationException {
        // The tests run in this order, so the first matching kind wins; a value matching none
        // fails with a SerializationException naming its class.
        if (o == null) {
            sb.append("<null/>");
        } else if (o instanceof String || o instanceof Character) {
            element(sb, "string", o.toString());
        } else if (o instanceof Boolean) {
            element(sb, "boolean", o.toString());
        } else if (o instanceof Number) {
            // BigDecimal uses toPlainString, so 1E+3 is written as 1000; every other Number uses
            // toString, so a Double 2 becomes 2.0.
            element(sb, "number", o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString());
        } else if (o instanceof Date) {
            // A new formatter for each value, since a SimpleDateFormat keeps mutable state and
            // cannot be shared across threads.
            element(sb, "date", new SimpleDateFormat(ISO_DATE).format((Date) o));
        } else if (o instanceof byte[]) {
            element(sb, "binary", Base64.getEncoder().encodeToString((byte[]) o));
        } else if (o instanceof QueryTable) {
            QueryTable q = (QueryTable) o;
            String[] cols = q.getColumnList();
            sb.append("<query><columnnames>");
            for (String c : cols) sb.append("<column name=\"").append(escape(c)).append("\"/>");
            sb.append("</columnnames><rows>");
            // Rows and columns are 1-based in getField, and each cell is written recursively, so a
            // null cell becomes <null/> inside its <column>.
            for (int r = 1; r <= q.getRecordCount(); r++) {
                sb.append("<row>");
                for (int c = 1; c <= cols.length; c++) {
                    sb.append("<column>");
                    write(sb, q.getField(r, c));
                    sb.append("</column>");
                }
                sb.append("</row>");
            }
            sb.append("</rows></query>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                // Keys go through String.valueOf into the escaped name attribute, in the map's own
                // iteration order.
                sb.append("<entry name=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
                write(sb, e.getValue());
                sb.append("</entry>");
            }
            sb.append("</struct>");
        } else if (o instanceof List || o instanceof Object[]) {
            // A Java array is viewed as a List; the size and 1-based index attributes are written,
            // but read never looks at them.
            List l = o instanceof List ? (List) o : java.util.Arrays.asList((Object[]) o);
            sb.append("<array size=\"").append(l.size()).append("\">");
            for (int i = 0; i < l.size(); i++) {
                sb.append("<item index=\"").append(i + 1).append("\">");
                write(sb, l.get(i));
                sb.append("</item>");
            }
            sb.append("</array>");
        } else {
            throw new SerializationException("values of type " + o.getClass().getName() + " cannot be written as XML");
        }
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        // The double quote is escaped along with the markup characters because this routine also
        // fills double-quoted attribute values.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The value written in str; type is the Java type the caller wants (Object for any). */
    public static Object deserializeXML(Class type, String str, boolean useCustomSerializer) {
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = JSONUtils.getSerializerProxy();
            if (proxy != null) {
                try {
                    // type reaches only the custom serializer; the built-in reader returns
                    // whatever the root element holds.
                    if (proxy.canDeSerialize("XML")) return proxy.deserialize(str, "XML", type.getName());
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // With this parser feature, a document that has a DOCTYPE declaration fails to parse
            // and is reported as a SerializationException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // trim removes whitespace ahead of an XML declaration, which the parser would
            // otherwise reject.
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(str.trim()))).getDocumentElement();
            return read(root);
        } catch (SerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        // Only element children count, so whitespace and comments between tags in indented input
        // are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) l.add((Element) n);
        }
        return l;
    }

    private static Object readOnlyChild(Element e) throws Exception {
        List<Element> c = children(e);
        // An entry, item or cell with no child element reads as null, the same as one holding
        // <null/>.
        return c.isEmpty() ? null : read(c.get(0));
    }

    private static Object read(Element e) throws Exception {
        String text = e.getTextContent();
        switch (e.getTagName()) {
            case "null": return null;
            // String text is kept untrimmed; the scalar forms below trim before converting.
            case "string": return text;
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            case "boolean": return Boolean.valueOf(text.trim());
            // Every number comes back as a Double, so <number>5</number>, written from an Integer,
            // reads as 5.0.
            case "number": return Double.valueOf(text.trim());
            case "date": return new SimpleDateFormat(ISO_DATE).parse(text.trim());
            // The MIME decoder skips line breaks, so wrapped Base64 reads as well.
            case "binary": return Base64.getMimeDecoder().decode(text.trim());
            case "struct": {
                Struct s = new Struct();
                for (Element entry : children(e)) s.put(entry.getAttribute("name"), readOnlyChild(entry));
                return s;
            }
            case "array": {
                Array a = new Array();
                for (Element item : children(e)) a.add(readOnlyChild(item));
                return a;
            }
            case "query": {
                List<Element> parts = children(e);
                // The first child must be the column list and the second, if any, the rows; a
                // <query> with no children fails at get(0) and surfaces as a
                // SerializationException.
                List<Element> names = children(parts.get(0));
                List<Element> rows = parts.size() > 1 ? children(parts.get(1)) : new ArrayList<>();
                String[] cols = new String[names.size()];
                for (int i = 0; i < cols.length; i++) cols[i] = names.get(i).getAttribute("name");
                QueryTable q = new QueryTable(rows.size(), cols);
                for (int r = 0; r < rows.size(); r++) {
                    List<Element> cells = children(rows.get(r));
                    // Cells past the column count are dropped, and missing trailing cells leave
                    // their fields as QueryTable made them.
                    for (int c = 0; c < cells.size() && c < cols.length; c++) q.setField(r + 1, c + 1, readOnlyChild(cells.get(c)));
                }
                return q;
            }
            default:
                throw new SerializationException("unknown element <" + e.getTagName() + ">");
        }
    }
}
