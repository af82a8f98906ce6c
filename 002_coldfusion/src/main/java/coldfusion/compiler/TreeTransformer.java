package coldfusion.compiler;

/**
 * A rewrite of the syntax tree run by Treewalker.postorder.
 */
public interface TreeTransformer {
    /** Runs before the node's children are walked. */
    Node preTransform(Node n);

    /** Runs after the children; returns the node, a replacement, or null to drop it. */
    Node transform(Node n);
}
