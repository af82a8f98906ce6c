/*
 * Statement node for a cfscript block, adding nothing beyond its id.
 */
package coldfusion.compiler;

/**
 * A cfscript block; its children are script statements.
 */
public class ASTcfscript extends StatementNode {
    ASTcfscript(int id) {
        super(id);
    }
}
