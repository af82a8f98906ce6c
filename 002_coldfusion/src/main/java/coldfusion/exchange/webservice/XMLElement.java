/*
 * Builds request XML as a tree of text pieces: a child attaches itself to its parent when it is
 * constructed, and toString renders the tree depth-first in creation order.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a SOAP request as text: its start tag, its value (escaped), the elements made
 * with it as parent in the order they were made, and its end tag. A start tag with no end tag is
 * an empty element (or raw XML text) written as given.
 */
public class XMLElement {

    private final String startTag;
    private final String endTag;
    private final String value;
    private final List<XMLElement> children = new ArrayList<XMLElement>();

    public XMLElement(String startTag, String endTag, String value) {
        this(startTag, endTag, value, null);
    }

    public XMLElement(String startTag, String endTag, String value, XMLElement parent) {
        this.startTag = startTag;
        this.endTag = endTag;
        this.value = value;
        if (parent != null) {
            // Linking happens here, so a child must be made after its parent and cannot be moved
            // later; children render in the order they were constructed.
            parent.children.add(this);
        }
    }

    /** Raw XML text, added to the parent as it is. */
    public XMLElement(String xml, XMLElement parent) {
        this(xml, null, null, parent);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(startTag);
        if (value != null) {
            // & is replaced first, so the & of &lt; and &gt; is not escaped again; e.g. "a<b&c"
            // renders "a&lt;b&amp;c". Tags and raw XML text are written unescaped.
            buf.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        for (XMLElement child : children) {
            buf.append(child);
        }
        if (endTag != null) {
            buf.append(endTag);
        }
        return buf.toString();
    }
}
