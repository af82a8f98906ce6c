package coldfusion.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML value of CFML: a list of DOM nodes, the first of which a single XML object stands for.
 */
public class XmlNodeList implements NodeList {
    private final List<Node> nodes = new ArrayList<Node>();
    private boolean caseSensitive;

    public XmlNodeList(Node node) {
        if (node != null)
            nodes.add(node);
    }

    /** caseSensitive: whether element and attribute names of this document are matched with case. */
    public XmlNodeList(Node node, boolean caseSensitive) {
        this(node);
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
