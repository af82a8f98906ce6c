/*
 * Decides whether a CFML page leaves its application unnamed. The root-level validate first asks
 * RulesCommon how "this.name" is referenced. If it resolves to a constant or function type with a
 * non-blank value, there is no flaw. Otherwise it falls back to a depth-first search for a
 * cfapplication tag that has a name attribute. The tag-visitor overload takes a different route:
 * when it meets such a tag, it clears the shared static flag SecurityAnalyzerServlet.isUnnamed.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerServlet;

import java.util.List;

public class UnnamedappRule {
    public static boolean validate(ASTstart root){
        // A null result, or a result with a null type, means this.name was not resolved; it still
        // counts as a flaw until the tag search runs.
        VariableType type = RulesCommon.getVariableReferenceType("this.name", root);
        boolean flaw = true;
        if(null != type && null != type.getType()){            
            if(RulesCommon.isConstantType(type) || RulesCommon.isFunctionType(type)){
                String value = type.getValue();
                // A value of only whitespace, such as "  ", trims to length 0, so the page is
                // still treated as unnamed.
                if(value.trim().length() > 0){                    
                    flaw = false;
                }
            }
        }
        if(flaw){                        
            List<Node> childs = root.getDirectChildren();            
            flaw = _validate(childs);            
        }
        return flaw;   
    } 
    
    /**
     * Returns false as soon as any descendant cfapplication tag has a name attribute. Only the
     * attribute's presence is checked, not its value. An empty list returns true.
     */
    private static boolean _validate(List<Node> childs){
        boolean flaw = true;
        for(Node node : childs){
            if(node instanceof ASTcftag){
                String tagname = ((ASTcftag)node).getTagName();
                
                if (tagname.equalsIgnoreCase("cfapplication")) {		
                    Node varnode = node.getNamedAttribute("name");                                
                    if(varnode != null){                        
                        flaw = false;
                        return flaw;
                    }
                }
                
            }
            // Also descends into a cfapplication tag that has no name, so nested tags are still
            // searched.
            flaw = _validate(node.getAllChildren());
            if(!flaw)
                break; 
        }
        return flaw; 
    }
    
    /**
     * The cast to ASTcftag and any other failure are swallowed by the catch, leaving the flag
     * untouched.
     */
    public static void validate(final TagNode node, final CFMLSecurityAnalyzerValidator validator) {	
        try{
            String tagname = ((ASTcftag) node).getTagName();
            if (tagname.equalsIgnoreCase("cfapplication")) {		
                Node varnode = node.getNamedAttribute("name");                                
                if(varnode != null){
                    // This method only ever sets the flag to false; it never sets it back to true.
                    SecurityAnalyzerServlet.isUnnamed = false;                   
                }
            }
        }catch(Throwable t){
            
        }	
    }   
}
