/*
 * Reports cross-site-scripting risks in a CFML syntax tree. The tag visitor acts only on tags in
 * XSS_PRONE_TAGS that have no prone ancestor, so each subtree is walked once, from its outermost
 * prone tag. _validateXss walks the children of that tag and types each attribute value and each
 * evaluated output through RulesCommon. collectXssError then turns each vulnerable type into a
 * result: a warning inside cfhtmltopdf, a warning for function types (with a separate message for
 * HTMLEditFormat) and an error otherwise. The ASTfuncparams overload applies the same check to the
 * arguments of writeOutput calls.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

import java.util.Enumeration;
import java.util.List;

public class XssRule {	
    public static void validate(final TagNode node, final CFMLSecurityAnalyzerValidator validator) {	
        String tagname = node.getTagName();		
        // A prone tag nested inside another prone tag is skipped here because the outer tag's walk
        // already covers it; checking it again would report the same expressions twice.
        if(SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagname.toLowerCase()) && !isChildOfOtherXssproneTag(node)) {
            _validateXss(node, validator);			
        }
    }  	

    /**
     * Climbs parents until it reaches the ASTstart root. Tag names are lowercased before the
     * lookup in the set.
     */
    private static boolean isChildOfOtherXssproneTag(final TagNode node) {
        Node parent = node.jjtGetParent();		
        while(!(parent instanceof ASTstart)) {			
            if(parent instanceof TagNode) {				
                String tagName = ((TagNode)parent).getTagName();
                if(SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagName.toLowerCase())) {					
                    return true;
                }				
            }			
            parent = parent.jjtGetParent();		
        }		
        return false;
    }

    private static void _validateXss(Node node, final CFMLSecurityAnalyzerValidator validator) {
        if(node instanceof TagNode) {			
            String tagname = ((TagNode)node).getTagName();
            // cfquery bodies are skipped entirely, including everything nested inside them.
            if("cfquery".equalsIgnoreCase(tagname)) {				
                return;
            }			
        }		
        List<Node> children = node.getDirectChildren();
        VariableType type;
        for (Node n : children) {
            Enumeration namedattrs = n.getAttrNames();
            if (namedattrs != null) {
                while (namedattrs.hasMoreElements()) {
                    String key = (String) namedattrs.nextElement();
                    Node value = n.getNamedAttribute(key);					                    
                    type = RulesCommon.getVariableReferenceTypeFromNode(value);
                    collectXssError(type, n, validator, true);
                    // The walk recurses into an attribute value only when the whole value was not
                    // already judged vulnerable, so one expression is not reported again for its
                    // parts.
                    if(!RulesCommon.isVulnerableXssType(type, n)) {
                        _validateXss(value, validator);
                    }                
                }
            }
            // Ordinary nodes are searched recursively. An evaluated output node is judged as one
            // expression and is not descended into.
            if (!(n instanceof ASTevalcfoutput)) {
                _validateXss(n, validator);
            } else {				
                n.getDirectChildren();
                type = RulesCommon.getVariableReferenceTypeFromNode(n);
                collectXssError(type, n, validator, true);
                // In testing mode the loop stops at the first evaluated output. This skips the
                // invalid-result record for that node and leaves its remaining siblings unvisited.
                if(validator.isTesting()) {
                    break;
                }            
                validator.collectInvalidValidationResult("xssattack", true, n);
            }
        }
    } 
    
    /**
     * The nullIsError flag decides what happens to unresolved references. The tag walk passes
     * true, so a null type becomes "variablenotfound" and is still judged. The writeOutput path
     * passes false, so unresolved arguments are ignored.
     */
    private static void collectXssError(VariableType type, Node n, final CFMLSecurityAnalyzerValidator validator, boolean nullIsError) {
        if(null == type) {
            if(!nullIsError) {
                return;
            }
            type = new VariableType();
            type.setType("variablenotfound");
        }
        // Severity is chosen in order: any cfhtmltopdf ancestor gives the htmltopdf warning first,
        // then function types give a warning, and all remaining vulnerable types give an error.
        if(RulesCommon.isVulnerableXssType(type, n)) {
            validator.collectInvalidValidationResult("xssattack", false, n);
            if(isChildOfHtmltopdf(n)){
                validator.collectValidationResult(
                    "htmltopdfxssattack", SecurityAnalyzerConstants.HTMLTOPDFXSSATTACKSTARTMESSAGE , type,
                "warning", n);
            } else if(RulesCommon.isFunctionType(type)) {					
                if(type.getType().equals("functionwithvulnerableparam") &&
                    type.getValue().equalsIgnoreCase("HTMLEditFormat")) {						
                    validator.collectValidationResult("xssattack", RB.getString(XssRule.class, "HTMLEditFormat"), type,
                    "warning", n);
                } else {
                    validator.collectValidationResult("xssattack", SecurityAnalyzerConstants.XSSATTACKSTARTMESSAGE, type,
                    "warning", n);
                }				
            } else {
                validator.collectValidationResult("xssattack", SecurityAnalyzerConstants.XSSATTACKSTARTMESSAGE, type,
                "error", n);
            }
        }
    }
    
    /**
     * Uses the same ancestor climb as isChildOfOtherXssproneTag, but matches only cfhtmltopdf.
     */
    private static boolean isChildOfHtmltopdf(Node n) {	
        Node parent = n.jjtGetParent();		
        while(!(parent instanceof ASTstart)) {			
            if(parent instanceof TagNode) {				
                String tagName = ((TagNode)parent).getTagName();
                if("cfhtmltopdf".equalsIgnoreCase(tagName)) {					
                    return true;
                }				
            }			
            parent = parent.jjtGetParent();		
        }		
        return false;
    }
 
    public static void validate(final ASTfuncparams node, final CFMLSecurityAnalyzerValidator validator) {
        String funcname = node.getFunctionName();		
        if(funcname.equalsIgnoreCase("writeoutput")) {			
            // Only the first child is examined. If it is an operator node, each of its direct
            // operands is checked separately; otherwise that single expression is checked. Results
            // are reported against the call node.
            Node child = node.getAllChildren().get(0);			            
            if(child instanceof ASToperator){				
                for(Node n : child.getDirectChildren()){                    
                    collectXssError(RulesCommon.getVariableReferenceTypeFromNode(n), node, validator, false);
                }
            } else {
                collectXssError(RulesCommon.getVariableReferenceTypeFromNode(child), node, validator, false);
            }            
        }    
    }  
}
