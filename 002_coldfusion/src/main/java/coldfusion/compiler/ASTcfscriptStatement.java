/*
 * Statement node whose visitor walk covers both sides of the assignment as well as its children.
 */
package coldfusion.compiler;

/**
 * A script statement: an assignment (named attributes LVAL and RVAL, as cfset) or an expression
 * run for its effect (RVAL only).
 */
public class ASTcfscriptStatement extends StatementNode {
    ASTcfscriptStatement(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        // LVAL and RVAL are named attributes, not children, so the walk visits them here: first
        // the node, then LVAL, then RVAL, then any children; either side may be absent.
        if (getNamedAttribute("LVAL") != null) {
            getNamedAttribute("LVAL").accept(visitor);
        }
        if (getNamedAttribute("RVAL") != null) {
            getNamedAttribute("RVAL").accept(visitor);
        }
        walkChildren(visitor);
    }
}
