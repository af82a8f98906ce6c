/*
 * Adds nothing to NamedAttributeNode except its type.
 */
package coldfusion.compiler;

/**
 * A node that the page runs as a statement.
 */
public class StatementNode extends NamedAttributeNode {
    public StatementNode(int id) {
        super(id);
    }
}
