/*
 * Tag node fixed to CFCATCH that also carries the catch's type and variable name fields.
 */
package coldfusion.compiler;

/**
 * A catch block of cftry or of a script try. exceptionType is the script form's type.
 */
public class ASTcfcatch extends ASTcftag {
    String exceptionType;
    String variableName;

    ASTcfcatch(int id) {
        super(id, "CFCATCH");
    }
}
