/*
 * Function-definition node with no state of its own; it only passes the id on to
 * ASTfunctionDefinition.
 */
package coldfusion.compiler;

/**
 * A function written with the cffunction tag, or a function expression passed as an argument.
 */
public class ASTcffunction extends ASTfunctionDefinition {
    ASTcffunction(int id) {
        super(id);
    }
}
