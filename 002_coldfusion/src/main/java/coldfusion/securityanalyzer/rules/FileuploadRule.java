/*
 * Checks CFML file-upload code written as cffile tags with an upload or uploadall action, and as
 * calls to fileupload or fileuploadall. For tags, a destination attribute must exist and be built
 * only from getTempDirectory, and a strict attribute, when present, goes to the shared boolean
 * check in RulesCommon. For calls, one argument at a fixed position is resolved to a text or
 * constant value and reported unless it is true. The tag checks also record a failed outcome; the
 * function checks do not.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Vector;

public class FileuploadRule {

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String tagname = node.getTagName();
        if ("cffile".equalsIgnoreCase(tagname)) {
            Node actionAttr = node.getNamedAttribute("action");
            // The cast assumes action is a literal node, and only its plain String tokens are
            // compared, so an action given wholly by an expression triggers no check.
            Vector tokens = ((ASTliteral) actionAttr).tokens;
            String value = null;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (token instanceof String) {
                    value = (String) token;
                    // The checks run once for each matching token, so each match files its own set
                    // of results.
                    if (value.equalsIgnoreCase("upload") || value.equalsIgnoreCase("uploadall")) {
                        checkDestinationAttribute(node, validator);
                        Node strictAttr = node.getNamedAttribute("strict");
                        if (null != strictAttr) {
                            RulesCommon.checkBooleanAttribute("fileupload", node, validator, "strict", "error");
                        }
                    }
                }

            }
        }
    }

    /**
     * Each destination token is judged on its own, and every bad token adds a separate warning.
     * Text tokens always fail. Variable references pass only when they resolve to a function type
     * whose value is gettempdirectory. Runtime calls pass only when the function name is
     * gettempdirectory, and other token kinds are ignored. Example: a destination parsed as one
     * getTempDirectory() runtime call passes, while one that also holds path text warns.
     */
    private static void checkDestinationAttribute(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String attribute = "destination";
        String functionname = "gettempdirectory";
        Node destinationAttr = node.getNamedAttribute(attribute);
        if (null == destinationAttr) {
            validator.collectValidationResult("fileupload", attribute + " " + RB.getString(FileuploadRule.class, "AttribNotSpecified"), null, "error", node);
            validator.collectInvalidValidationResult("fileupload", false, node);
        } else {
            Vector tokens = ((ASTliteral) destinationAttr).tokens;

            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                // nodetype is reset for each token, so text tokens and runtime calls reach
                // addError with a null type.
                VariableType nodetype = null;
                if (token instanceof String) {
                    addError(validator, destinationAttr, nodetype);
                } else if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference) {
                    nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
                    if (!RulesCommon.isFunctionType(nodetype) || !functionname.equals(nodetype.getValue().toLowerCase())) {
                        addError(validator, destinationAttr, nodetype);
                    }
                } else if (token instanceof ASTruntimeCall) {
                    if (!((ASTruntimeCall) token).getFunctionName().toLowerCase().equals(functionname)) {
                        addError(validator, destinationAttr, nodetype);
                    }
                }
            }
        }
    }

    /**
     * The warning and the failed outcome are filed against the attribute node, not the tag.
     */
    private static void addError(CFMLSecurityAnalyzerValidator validator, Node node, VariableType nodetype) {
        validator.collectValidationResult("fileupload", RB.getString(FileuploadRule.class, "UseDestination") + "='#getTempDirectory()#' ", nodetype, "warning", node);
        validator.collectInvalidValidationResult("fileupload", false, node);
    }

    /**
     * The argument is picked by position from the direct children: index 4, the fifth, for
     * fileupload, and index 3, the fourth, for fileuploadall. Calls with fewer arguments are not
     * checked.
     */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        String functionname = node.getFunctionName().toLowerCase();
        if (functionname.equalsIgnoreCase("fileupload") && node.getDirectChildren().size() > 4) {
            Node child = node.getDirectChildren().get(4);
            _validateFunctions(child, validator, "fileupload", node);
        }
        if (functionname.equalsIgnoreCase("fileuploadall") && node.getDirectChildren().size() > 3) {
            Node child = node.getDirectChildren().get(3);
            _validateFunctions(child, validator, "fileuploadall", node);
        }
    }

    /**
     * A bare variable reference supplies a value only when it resolves to a constant; any other
     * resolved type is an error at once. In a literal, the tokens are scanned in order and the
     * last String or constant token wins. For example, "#x#false" with a constant x ends with the
     * value false and is reported. Argument kinds other than references and literals file nothing.
     */
    private static void _validateFunctions(Node child, CFMLSecurityAnalyzerValidator validator, String func,
            Node node) {
        String value = null;
        VariableType nodetype = null;
        if (child instanceof ASTsimpleVariableReference || child instanceof ASTstructureReference) {
            nodetype = RulesCommon.getVariableReferenceTypeFromNode(child);
            if (nodetype.getType().equals("constant")) {
                value = nodetype.getValue();
            } else {
                validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"), nodetype, "error", node);
            }

        } else if (child instanceof ASTliteral) {
            Vector tokens = ((ASTliteral) child).tokens;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference) {
                    nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
                    if (nodetype.getType().equals("constant")) {
                        value = nodetype.getValue();
                    } else {
                        validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"), nodetype, "error", node);
                    }
                }
                if (token instanceof String) {
                    value = (String) token;
                }
            }
        }
        // value stays null when no String or constant was seen.
        if (null != value) {
            if (!RulesCommon.isTrue(value)) {
                // nodetype is the type of the last reference seen, which may not belong to value
                // when value came from a later text token.
                validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"), nodetype, "error", node);
            }
        }
    }
}
