/*
 * A list of nodes, each wrapped when added in an XmlNodeList that carries the flag given at
 * construction, so lookups on every element match names the same way.
 */
package coldfusion.xml;

import java.util.ArrayList;
import org.w3c.dom.Node;

/** A CFML array of XML nodes, such as the result of XmlSearch; each element is an XmlNodeList. */
public class XmlNodeArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    private final boolean caseSensitive;

    public XmlNodeArray(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void addNode(Node node) {
        add(new XmlNodeList(node, caseSensitive));
    }
}
