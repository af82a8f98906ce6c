/*
 * A static check that is never instantiated. validateClient hands the start node, with the start
 * node's own attribute list, to CompilerUtil.isClientCFC.
 */
package coldfusion.compiler;

/**
 * Checks on templates meant for the client side.
 */
final class JSUtils {
    private JSUtils() {
    }

    /** True when the template is a component marked client="true". */
    static boolean validateClient(ASTstart start) {
        return CompilerUtil.isClientCFC(start, start.attrList);
    }
}
