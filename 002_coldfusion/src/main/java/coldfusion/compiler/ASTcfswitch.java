/*
 * Tag node with the tag name fixed to CFSWITCH, and nothing else.
 */
package coldfusion.compiler;

/**
 * cfswitch; its children are the cases.
 */
public class ASTcfswitch extends ASTcftag {
    ASTcfswitch(int id) {
        super(id, "CFSWITCH");
    }
}
