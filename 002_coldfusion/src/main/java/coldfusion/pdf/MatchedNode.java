/*
 * Pairs a node with a depth; setNode can swap the node, while the depth fixed at construction
 * never changes.
 */
package coldfusion.pdf;

/** The deepest node of a form data tree that matched a field path, and the depth it matched at. */
public class MatchedNode {
    private Object node;
    private final int depth;

    public MatchedNode(Object node, int depth) {
        this.node = node;
        this.depth = depth;
    }

    public Object getNode() {
        return node;
    }

    public void setNode(Object node) {
        this.node = node;
    }

    public int getDepth() {
        return depth;
    }
}
