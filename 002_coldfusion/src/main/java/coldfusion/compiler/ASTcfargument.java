/*
 * Tree node for a cfargument tag, a tag node whose tag name is fixed to CFARGUMENT.
 */
package coldfusion.compiler;

/**
 * cfargument: a parameter of the cffunction it is in (attributes name, type, required, default).
 */
public class ASTcfargument extends ASTcftag {
    ASTcfargument(int id) {
        super(id, "CFARGUMENT");
    }
}
