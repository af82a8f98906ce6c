/*
 * Statement node for literal template text kept in a mutable buffer, with helpers that decide
 * whether the text is written, based on an enclosing cfsilent tag.
 */
package coldfusion.compiler;

/**
 * Template text outside tags, written to the page output as it stands.
 */
public class ASTpcdata extends StatementNode {
    public StringBuffer buffer = new StringBuffer();

    ASTpcdata(int id) {
        super(id);
    }

    ASTpcdata(String text) {
        super(cfml40TreeConstants.JJTPCDATA);
        buffer.append(text);
    }

    /** 1 inside cfsilent, where nothing is written; 0 otherwise. */
    int getWhitespaceManagementSetting() {
        // Walks every ancestor up to the root, so a cfsilent any number of levels up counts; the
        // tag-name comparison ignores case.
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof TagNode && "CFSILENT".equalsIgnoreCase(((TagNode) n).getTagName())) {
                return 1;
            }
        }
        return 0;
    }

    /** 2 when the text is to be dropped: inside cfsilent, or empty. */
    int checkForSilentTag(int wsSetting) {
        // For example, a setting of 1 or an empty buffer gives 2, and non-empty text with a
        // setting of 0 gives 0.
        return wsSetting == 1 || buffer.length() == 0 ? 2 : 0;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        // Text has no children, so the walk ends at this node.
        visitor.visit(this);
    }
}
