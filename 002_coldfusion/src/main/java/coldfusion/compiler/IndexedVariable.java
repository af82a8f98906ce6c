/*
 * Lets an expression node give out its index expressions by position.
 */
package coldfusion.compiler;

/**
 * A reference whose parts are addressed by index.
 */
public interface IndexedVariable {
    ExprNode getIndex(int i);
}
