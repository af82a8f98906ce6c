/*
 * Checks cflocation tags for the addtoken attribute. A missing attribute gives a warning about the
 * default. Otherwise each token is resolved to a value, and undetermined variables are warned
 * about; a true value is an error, while any other value records a pass. Results are filed against
 * the tag when the attribute is missing and against the attribute otherwise.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Vector;

public class LocationRule {
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String tagname = node.getTagName();
        if ("cflocation".equalsIgnoreCase(tagname)) {
            checkLocationAttribute(node, validator, "addtoken");
        }

    }

    private static void checkLocationAttribute(TagNode node, CFMLSecurityAnalyzerValidator validator, String attribute) {
        Node attrNode = node.getNamedAttribute(attribute);
        if (null == attrNode) {
            validator.collectValidationResult("cflocationvalidations", attribute + " " + RB.getString(LocationRule.class,"NotSpecified.DefaultAddToken"), null, "warning", node);
            validator.collectInvalidValidationResult("cflocationvalidations", false, node);
        } else {
            Vector tokens = ((ASTliteral) attrNode).tokens;
            // value outlives each token, so a later token that supplies nothing re-evaluates the
            // earlier value and files another result. nodetype is reset per token and stays null
            // for text tokens.
            String value = null;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                VariableType nodetype = null;
                if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference) {
                    nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
                    if (nodetype.getType().equals("constant")) {
                        value = nodetype.getValue();
                    } else {
                        validator.collectValidationResult("cflocationvalidations", attribute + " " + RB.getString(LocationRule.class,"NotDetermined.DefaultAddToken"), nodetype, "warning", attrNode);
                        validator.collectInvalidValidationResult("cflocationvalidations", false, attrNode);

                    }
                }
                if (token instanceof String) {
                    value = (String) token;
                }
                if (null != value) {
                    // Only a true value (true, yes or a non-zero number, ignoring case) is an error.
                    // Any other value, such as false, records a passing result.
                    if (isTrueValue(value)) {
                        validator.collectValidationResult("cflocationvalidations", attribute + " " + RB.getString(LocationRule.class,"AttribTrue"), nodetype, "error", attrNode);
                        validator.collectInvalidValidationResult("cflocationvalidations", false, attrNode);
                    }
                    else
                    {
                        validator.collectInvalidValidationResult("cflocationvalidations", true, attrNode);
                    }
                }
            }
        }
    }

    /**
     * Text is matched against true and yes, ignoring case. Anything else goes to
     * Double.parseDouble, which accepts surrounding whitespace. Examples: "1" and "-2" are true,
     * "0.0" and "NaN" are false, and "no" throws and returns false.
     */
    private static boolean isTrueValue(String value) {
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
            return true;
        }
        try {
            double number = Double.parseDouble(value);
            return number != 0 && !Double.isNaN(number);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
