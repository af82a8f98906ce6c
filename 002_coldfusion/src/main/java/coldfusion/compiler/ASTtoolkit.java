/*
 * Static factory with no instances; literal builds a string constant attached to a parent and
 * placed at the parent's start token.
 */
package coldfusion.compiler;

/**
 * Builds nodes for the translator's own rewrites.
 */
final class ASTtoolkit {
    private ASTtoolkit() {
    }

    /** A string literal under parent. */
    static ASTliteral literal(Node parent, String value) {
        return new ASTliteral(value, parent);
    }
}
