package coldfusion.compiler;

/**
 * A local slot of the method being built, read by name.
 */
class LocalVariableReference extends ExprNode {
    final String name;

    LocalVariableReference(Node parent, String name) {
        super(10004);
        this.name = name;
        jjtSetParent(parent);
    }
}
