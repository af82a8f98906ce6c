/*
 * Looks for passwords written directly into CFML. For tags, the login attribute of cfsharepoint is
 * scanned for inline password text, and the first attribute whose name contains password is
 * scanned for text or constant values. The tag then gets one error with a failed outcome, or a
 * passing outcome. For function calls that pass the name filter, the third child is checked for
 * CFMX_COMPAT or for a value that cannot be determined.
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
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class PasswordRule {

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        Enumeration attrs = node.getAttrNames();
        boolean flaw = false;
        // The tag name is compared case-sensitively. A login finding is filed against the
        // attribute with no outcome and does not set flaw, so the tag still gets its own outcome
        // below.
        if (node.getTagName().equals("cfsharepoint")) {
            Node loginAttr = node.getNamedAttribute("login");
            if (null != loginAttr) {
                Vector tokens = ((ASTliteral) loginAttr).tokens;
                boolean sharepointflaw = false;
                boolean passwordnext= false;
                for (int i = 0; i < tokens.size(); i++) {
                    Object token = tokens.get(i);
                    if (passwordnext && (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference)) {
                        VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
                        if (nodetype.getType().equals("constant")) {
                            sharepointflaw = true;
                        }
                    }
                    if (token instanceof String) {
                        // A text token counts when password, matched case-sensitively, starts more
                        // than 10 characters before its end, that is, when at least three
                        // characters follow the word. Example: "user=a;password=pw" has the word
                        // at index 7 and length 18, and 7 < 8 flags it. A token ending in
                        // password= is not flagged and sets passwordnext instead.
                        int index2 =((String) token).indexOf("password");
                        if(index2>-1 && index2<((String) token).length()-10)
                        {
                            sharepointflaw= true;
                            break;
                        }
                    }
                    // After such a token, any later variable reference that resolves to a constant
                    // is taken as the password value and flags the login.
                    if(token instanceof String && (((String)token).endsWith("password=") || ((String)token).endsWith("password='") || ((String)token).endsWith("password=\"")))
                    {
                        passwordnext= true;
                    }
                }
                if (sharepointflaw) {
                    validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", loginAttr);
                }
            }
        }
        // Only attribute names containing password, ignoring case, are scanned, and the break
        // below stops after the first such attribute. Any text token or constant reference flags
        // it, so a value made only of non-constant variables passes.
        while (attrs.hasMoreElements()) {
            String attrname = (String) attrs.nextElement();
            if (!attrname.toLowerCase().contains("password"))
                continue;
            Node passwordnode = node.getNamedAttribute(attrname);
            Vector tokens = ((ASTliteral) passwordnode).tokens;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference) {
                    VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
                    if (nodetype.getType().equals("constant")) {
                        flaw = true;
                    }
                }
                else if(token instanceof String)
                {
                    flaw = true;
                }
            }
            break;
        }
        if (flaw) {
            validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", node);
            validator.collectInvalidValidationResult("passwords", false, node);
        } else {
            validator.collectInvalidValidationResult("passwords", true, node);
        }
    }

    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        String functionname = node.getFunctionName().toLowerCase();
        if (!"encrypt".contains(functionname))
            return;
        List<Node> childs = node.getAllChildren();
        // Fewer than three children is an error and ends the check; this method records no
        // outcome.
        if(childs.size()<3)
        {
            validator.collectValidationResult("passwords", RB.getString(PasswordRule.class, "EncryptNotGiven"), null, "error", node);
            return;
        }
        Node value = childs.get(2);
        // For a variable, the vulnerable check and the CFMX_COMPAT check are independent, so both
        // can report. Literals report each text token equal to CFMX_COMPAT, ignoring case. Runtime
        // calls get a warning, and other kinds file nothing.
        if (value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference) {
            String nodename = RulesCommon.getVariableReferenceNameFromNode(value);
            VariableType nodetype = RulesCommon.getVariableReferenceType(nodename, node);
            if (RulesCommon.isVulnerableType(nodetype))
                validator.collectValidationResult("passwords", RB.getString(PasswordRule.class, "EncryptNotDetermined"), null, "error", node);
            if (RulesCommon.isConstantType(nodetype)) {
                if (nodetype.getValue().equalsIgnoreCase("CFMX_COMPAT"))
                    validator.collectValidationResult("passwords", RB.getString(PasswordRule.class, "CfmxCompatUsed"), null, "error", node);
            }
        }
        else if(value instanceof ASTliteral)
        {
            Vector tokens = ((ASTliteral) value).tokens;
            for(int i=0;i<tokens.size();i++)
            {
                Object token= tokens.get(i);
                if(token instanceof String && ((String)token).equalsIgnoreCase("CFMX_COMPAT"))
                {
                    validator.collectValidationResult("passwords", RB.getString(PasswordRule.class, "CfmxCompatUsed"), null, "error", node);
                }
            }
        }
        else if(value instanceof ASTruntimeCall)
        {
            validator.collectValidationResult("passwords", RB.getString(PasswordRule.class, "AvoidCfmxCompat"), null, "warning", node);
        }
    }

}
