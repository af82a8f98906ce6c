/*
 * Generic tag node; the two constructors differ only in whether the tag name is set now or left to
 * be set later.
 */
package coldfusion.compiler;

/**
 * A CFML tag (cfoutput, cfif, cfloop, cfset, ... or any other tag by name). Its attributes are
 * named attributes, its body the children.
 */
public class ASTcftag extends TagNode {
    ASTcftag(int id) {
        super(id);
    }

    ASTcftag(int id, String tagName) {
        super(id);
        this.tagName = tagName;
    }
}
