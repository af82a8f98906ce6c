/*
 * Tag node with its tag name fixed to CFFINALLY; the block is its children.
 */
package coldfusion.compiler;

/**
 * The finally block of a try.
 */
public class ASTcffinally extends ASTcftag {
    ASTcffinally(int id) {
        super(id, "CFFINALLY");
    }
}
