/*
 * Base syntax-tree visitor with one empty visit overload per node type. A subclass handles only
 * the types it overrides, and every other node passes without effect.
 */
package coldfusion.compiler;

/**
 * Visits a syntax tree through Node.accept. Each visit does nothing here; a subclass overrides the
 * kinds of node it looks at.
 */
public class JJTreeVisitor {
    public void visit(Node node) {
    }

    public void visit(ASTstart root) {
    }

    public void visit(TagNode tagNode) {
    }

    public void visit(ASTpcdata node) {
    }

    public void visit(ASTcfscriptStatement node) {
    }

    public void visit(ASTruntimeCall func) {
    }

    public void visit(ASTfuncparams param) {
    }

    public void visit(ASTsimpleVariableReference var) {
    }

    public void visit(ASTstructureReference struct) {
    }
}
