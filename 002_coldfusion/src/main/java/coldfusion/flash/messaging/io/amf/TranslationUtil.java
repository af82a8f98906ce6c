/*
 * Static helpers that put values into the forms remoting exchanges. They convert incoming values
 * to declared CFML types and build ASObject, list and Document forms for queries, structs, debug
 * data, XML and managed-item changes. Nothing here recurses into nested values; callers such as
 * CFASSerializer translate those first.
 */
package coldfusion.flash.messaging.io.amf;

import coldfusion.debug.CFMLDebugger;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlNodeList;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Conversions of remoting values to the CFML types that components declare. */
public class TranslationUtil {

    /**
     * Converts a value to a declared CFML type (a property's type or a function's returnType):
     * numeric, boolean, date and string. Other types leave the value as it is. An empty string
     * stands for null (see ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL), so it becomes null for
     * the numeric, boolean and date types.
     */
    public static Object translate(Object value, String type) {
        if (value == null || type == null) return value;
        // Type names are matched after trimming and lower-casing, so " Numeric " counts as
        // numeric. ("5", "numeric") gives 5.0, and ("", "boolean") gives null.
        String t = type.trim().toLowerCase();
        boolean empty = value instanceof String && ((String) value).length() == 0;
        if (t.equals("numeric")) return empty ? null : Double.valueOf(Cast._double(value));
        if (t.equals("boolean")) return empty ? null : Boolean.valueOf(Cast._boolean(value));
        if (t.equals("date")) return empty ? null : Cast._Date(value);
        // The string type keeps an empty string, because Cast._String is applied without the empty
        // check.
        if (t.equals("string")) return Cast._String(value);
        // Any other declared type, such as "any" or a component name, leaves the value untouched.
        return value;
    }

    /** A query as the ActionScript client takes it: one object a row, its columns as properties. */
    public static Object translate(QueryTable query) {
        String[] columns = query.getColumnNames();
        List rows = new ArrayList();
        // Query rows are 1-based, so the loop runs from 1 to getRowCount and an empty query gives
        // an empty list.
        for (int row = 1; row <= query.getRowCount(); row++) {
            ASObject item = new ASObject();
            for (int col = 0; col < columns.length; col++) {
                // Columns are 1-based in getField, so the name at array index 0 pairs with field
                // 1.
                item.put(columns[col], query.getField(row, col + 1));
            }
            rows.add(item);
        }
        return rows;
    }

    /** The events a debugger recorded, under "events" (one object an event). */
    public static Object translate(CFMLDebugger debugger) {
        ASObject debug = new ASObject();
        // The debugger's data must be a QueryTable, and each of its rows becomes one event object.
        debug.put("events", translate((QueryTable) debugger.getData()));
        return debug;
    }

    /**
     * A struct as an ActionScript object: the same keys and values; a "__type__" key names the
     * object's ActionScript class.
     */
    public static Object translate(Map map) {
        ASObject object = new ASObject();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if ("__type__".equals(e.getKey())) {
                object.setType(String.valueOf(e.getValue()));
            } else {
                // Other entries are copied as they are; their values are not translated here.
                object.put(e.getKey(), e.getValue());
            }
        }
        return object;
    }

    /** The document of an XML value. */
    public static Document translate(XmlNodeList xml) {
        Node node = xml.getFirstNode();
        // A Document node is returned as it is; any other node yields the document that owns it.
        return node instanceof Document ? (Document) node : node.getOwnerDocument();
    }

    /** A change of a managed item, with its versions translated as the other values are. */
    public static Object translate(ChangeObjectImpl change) {
        ASObject object = new ASObject();
        object.put("previousVersion", change.getPreviousVersion());
        object.put("newVersion", change.getNewVersion());
        object.put("serverVersion", change.getServerVersion());
        return object;
    }

    /** An ORM collection that was never loaded goes to the client empty: nothing of it is read. */
    public static List getCollectionProxies(AbstractPersistentCollection collection) {
        return new ArrayList();
    }

    /** The elements of a Java array (a change list's) as a CFML array. */
    public static Object translate(Object[] array) {
        coldfusion.runtime.Array translated = new coldfusion.runtime.Array();
        for (int i = 0; i < array.length; i++) {
            // Elements keep their order and are added without translation.
            translated.add(array[i]);
        }
        return translated;
    }
}
