/*
 * Presents the attributes of one DOM element as a live String-to-String map, so every read, write
 * and removal goes straight to the element and nothing is cached. Each keyed operation goes
 * through node(), which tries the exact attribute name first and then the first attribute whose
 * name matches ignoring case. Writes keep the spelling of a matched attribute rather than adding a
 * second one that differs only in case. The entry set and its iterator read the element's
 * attribute map on every call, so they see changes made through the map, the entries or the
 * iterator.
 */
package coldfusion.xml;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The attributes of an XML element seen as a struct (XmlAttributes): writing or removing a key
 * changes the element.
 */
public class XmlNodeMap extends AbstractMap<String, String> {

    /**
     * The element whose attributes are read and changed; the map holds no other state.
     */
    private final Element element;

    public XmlNodeMap(Element element) {
        this.element = element;
    }

    /** The attribute of that name, else (x.xmlAttributes.id, whose key the page gives in upper case) of that name in any case. */
    public String get(Object key) {
        Attr a = node(key);
        return a == null ? null : a.getValue();
    }

    public boolean containsKey(Object key) {
        // An attribute that exists always has a non-null value, so a key is contained exactly when
        // get finds an attribute for it.
        return get(key) != null;
    }

    private Attr node(Object key) {
        // The exact, case-sensitive lookup comes first, so an attribute spelled exactly like the
        // key wins over others that differ only in case.
        Attr a = element.getAttributeNode(String.valueOf(key));
        NamedNodeMap all = element.getAttributes();
        // The scan runs only while nothing is found yet. For key "ID" on an element with only
        // id="3", the exact lookup gives null and the loop stops at "id".
        for (int i = 0; a == null && i < all.getLength(); i++) {
            if (all.item(i).getNodeName().equalsIgnoreCase(String.valueOf(key))) a = (Attr) all.item(i);
        }
        return a;
    }

    public String put(String key, String value) {
        String old = get(key);
        // Looked up before the write so that an existing attribute keeps its own spelling:
        // put("ID", "7") on id="3" sets id="7" and returns "3".
        Attr a = node(key);
        element.setAttribute(a == null ? key : a.getName(), value);
        return old;
    }

    public String remove(Object key) {
        String old = get(key);
        // removeAttributeNode is called only when get found a value, so node(key) is non-null
        // here; a missing key does nothing and returns null.
        if (old != null) element.removeAttributeNode(node(key));
        return old;
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return new AbstractSet<Map.Entry<String, String>>() {
            public int size() {
                // Counts the attributes now on the element, so the size follows later changes.
                return element.getAttributes().getLength();
            }

            public Iterator<Map.Entry<String, String>> iterator() {
                // The element's attribute map is fetched once per iterator; a DOM NamedNodeMap is
                // live, so removals made through this iterator show up in it.
                NamedNodeMap attrs = element.getAttributes();
                return new Iterator<Map.Entry<String, String>>() {
                    // Index of the next attribute to return.
                    int i;
                    // Name of the attribute last returned by next(), used by remove().
                    String last;

                    public boolean hasNext() {
                        return i < attrs.getLength();
                    }

                    public Map.Entry<String, String> next() {
                        Attr a = (Attr) attrs.item(i++);
                        last = a.getName();
                        return new SimpleEntry<String, String>(a.getName(), a.getValue()) {
                            public String setValue(String v) {
                                // The attribute is written first, so the element changes before
                                // the entry's own copy of the value is updated.
                                element.setAttribute(getKey(), v);
                                return super.setValue(v);
                            }
                        };
                    }

                    public void remove() {
                        element.removeAttribute(last);
                        // The live map has one attribute fewer after the removal, so the index
                        // steps back one to keep the iterator's position in line with the shrunken
                        // map.
                        i--;
                    }
                };
            }
        };
    }
}
