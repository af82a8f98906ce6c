/*
 * Tag node fixed to CFPROPERTY that also keeps its attribute list node.
 */
package coldfusion.compiler;

/**
 * cfproperty of a component; attrList holds its attributes.
 */
public class ASTcfproperty extends ASTcftag {
    ASTexprlist attrList;

    ASTcfproperty(int id) {
        super(id, "CFPROPERTY");
    }
}
