/*
 * Flags forms that submit by GET. It checks cfform tags through their method attribute, and raw
 * HTML form text held in pcdata nodes through substring searches of the sibling pcdata nodes. The
 * tag check also records pass or fail outcomes. The text checks use the six-argument
 * collectValidationResult with false as its last argument.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.List;
import java.util.Vector;

public class GetvspostRule {

    /**
     * A missing method is an error and ends the check. Otherwise, variable tokens that resolve to
     * constants supply the value, and other variables give a not-determined warning.
     */
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String tagname = node.getTagName();
        if ("cfform".equalsIgnoreCase(tagname)) {
            Node methodAttr = node.getNamedAttribute("method");
            if (null == methodAttr) {
                validator.collectValidationResult("getvspost", RB.getString(GetvspostRule.class, "DefaultAttrib.Get"), null, "error", node);
                validator.collectInvalidValidationResult("getvspost", false, node);
                return;
            }
            Vector tokens = ((ASTliteral) methodAttr).tokens;
            String value = null;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference) {
					VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
					if (nodetype.getType().equals("constant")) {
						value = nodetype.getValue();
					} else {
	                    validator.collectValidationResult("getvspost", RB.getString(GetvspostRule.class, "AttribNotDetermined"), null, "warning", node);
	                    validator.collectInvalidValidationResult("getvspost", false, node);
					}
				}
                if (token instanceof String) {
                    value = (String) token;
                }
                // This check sits inside the token loop, so once value is set it runs again after
                // every later token and can file several results for one tag.
                if (null != value) {
                    if (value.equalsIgnoreCase("get")) {
                        validator.collectValidationResult("getvspost", RB.getString(GetvspostRule.class, "AttribVal.Get"), null, "warning", node);
                        validator.collectInvalidValidationResult("getvspost", false, node);
                    } else {
                        validator.collectInvalidValidationResult("getvspost", true, node);
                    }
                }
            }
        }
    }

    public static void validate(ASTpcdata node, CFMLSecurityAnalyzerValidator validator) {
        List<Node> siblings= node.jjtGetParent().getDirectChildren();
        String text = node.buffer.toString().toLowerCase().trim().toLowerCase();
        boolean vulnerable = false;
        // First pass: a form start in this node, plus any sibling pcdata containing get in single
        // or double quotes, gives a warning. The quoted word may appear anywhere in the sibling
        // text.
        if(text.contains("<form")){
        for(Node sibling : siblings)
        {
        	if(sibling instanceof ASTpcdata){
        	String siblingText =((ASTpcdata) sibling).buffer.toString().toLowerCase().trim();
        	if(siblingText.contains("\"get\"") || siblingText.contains("'get'"))
        	{
        		vulnerable= true;
        		break;
        	}
        	}
        }
        if(vulnerable)
        {
            validator.collectValidationResult("getvspost", RB.getString(GetvspostRule.class, "AttribVal.Get"), null, "warning", node,false);
        }
        }
        // Second pass: the form counts as having no method unless some sibling pcdata contains the
        // word method anywhere. Example: <form action="x"> with no sibling mentioning method gets
        // the DefaultAttrib.Get warning, and text with 'get' but no method gets both warnings.
        if(text.contains("<form")){
            vulnerable= true;
            for(Node sibling : siblings)
            {
            	if(sibling instanceof ASTpcdata){
            	String siblingText =((ASTpcdata) sibling).buffer.toString().toLowerCase().trim();
            	if(siblingText.contains("method"))
            	{
            		vulnerable= false;
            		break;
            	}
            	}
            }
            if(vulnerable)
            {
                validator.collectValidationResult("getvspost", RB.getString(GetvspostRule.class, "DefaultAttrib.Get"), null, "warning", node,false);
            }
            }
    }


}
