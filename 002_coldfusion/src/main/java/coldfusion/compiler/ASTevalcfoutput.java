/*
 * Statement node for an output expression; it holds no state beyond the id.
 */
package coldfusion.compiler;

/**
 * #expression# in output text; its one child is the expression whose value is written.
 */
public class ASTevalcfoutput extends StatementNode {
    ASTevalcfoutput(int id) {
        super(id);
    }
}
