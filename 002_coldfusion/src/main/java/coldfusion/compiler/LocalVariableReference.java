/*
 * Names a generated local; StmtAssembler reads loop counters and iterated items through it.
 */
package coldfusion.compiler;

/**
 * A local slot of the method being built, read by name.
 */
class LocalVariableReference extends ExprNode {
    final String name;

    LocalVariableReference(Node parent, String name) {
        super(VariableReference.LOCAL_REFERENCE);
        this.name = name;
        jjtSetParent(parent);
    }
}
