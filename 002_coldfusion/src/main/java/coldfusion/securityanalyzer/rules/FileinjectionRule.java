/*
 * Flags file and directory access whose path is built from non-constant data, in the path
 * attributes of cfinclude, cffile, cfdirectory, cfdocument and cfhtmltopdf, and in the first
 * argument of calls listed in FILEINJECTIONPRONEMETHODS. A path value is split into parts, and it
 * fails when one part is a reference from a scope RulesCommon reports as vulnerable and is neither
 * constant nor an allowed function, or when a part is a call outside
 * FILEINJECTIONALLOWEDFUNCTIONS. Each value checked records a pass or fail under "fileinjection",
 * with a warning on failure.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FileinjectionRule {
	  /**
	   * Names are lowercase, and each lookup lowercases the function name before checking
	   * membership.
	   */
	  private static Set<String> FILEINJECTIONPRONEMETHODS =new HashSet<String>();

      static {
          FILEINJECTIONPRONEMETHODS.add("fileopen");
          FILEINJECTIONPRONEMETHODS.add("fileread");
          FILEINJECTIONPRONEMETHODS.add("filewrite");
          FILEINJECTIONPRONEMETHODS.add("filecopy");
          FILEINJECTIONPRONEMETHODS.add("filemove");
          FILEINJECTIONPRONEMETHODS.add("filedelete");
          FILEINJECTIONPRONEMETHODS.add("fileexists");
          FILEINJECTIONPRONEMETHODS.add("directoryexists");
          FILEINJECTIONPRONEMETHODS.add("directorylist");
          FILEINJECTIONPRONEMETHODS.add("directorycreate");
          FILEINJECTIONPRONEMETHODS.add("directorydelete");
          FILEINJECTIONPRONEMETHODS.add("directoryrename");
      }

      /**
       * Functions that yield server-side paths; their calls are accepted as path parts. Only the
       * function name is compared, never its arguments.
       */
      private static Set<String> FILEINJECTIONALLOWEDFUNCTIONS = new HashSet<String>();
      static {
          FILEINJECTIONALLOWEDFUNCTIONS.add("getcurrenttemplatepath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("expandpath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("getdirectoryfrompath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("getbasetemplatepath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("getfilefrompath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("gettemplatepath");
          FILEINJECTIONALLOWEDFUNCTIONS.add("gettempfile");
          FILEINJECTIONALLOWEDFUNCTIONS.add("gettempdirectory");
      }
      
      /**
       * The tag name is lowercased once. cfinclude, cffile and cfdirectory check their main path
       * attribute, and cffile also checks source and destination for some actions.
       */
      public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
          String tagname = node.getTagName().toLowerCase();

          String attr ="";
          if ("cfinclude".equals(tagname)){
        	  attr = "template";
          }else if ("cffile".equals(tagname)){
              attr = "file";
          }else if ("cfdirectory".equals(tagname)){
              attr = "directory";
          }

          // Other tags leave attr empty and skip this step, but cfdocument and cfhtmltopdf are
          // still checked below.
          if(attr.length() != 0){
              Node type = node.getNamedAttribute(attr);
              _validate(type, validator);
          }

          if("cffile".equals(tagname)){
              Node action = node.getNamedAttribute("action");
              if(null != action){
                  Vector tokens = ((ASTliteral)action).tokens;
                  String t= tokens.get(0).toString().toLowerCase();
                  // The action is the first literal token: "move" adds checks of source and
                  // destination, while "write" leaves only the file attribute checked.
                  if(t.equalsIgnoreCase("copy") || t.equalsIgnoreCase("rename") || t.equalsIgnoreCase("move")){
                      _validate(node.getNamedAttribute("source"), validator);
                      _validate(node.getNamedAttribute("destination"), validator);
                  }
              }
          }else if("cfdocument".equals(tagname)){
              _validate(node.getNamedAttribute("src"), validator);
              _validate(node.getNamedAttribute("srcfile"), validator);
          }else if("cfhtmltopdf".equals(tagname)){
              _validate(node.getNamedAttribute("source"), validator);
              _validate(node.getNamedAttribute("destination"), validator);
          }
      }

      /**
       * A value is flagged if any of its parts is a variable from a scope that can be tainted and
       * is not a constant or an allowed function, or is a call outside the allowed list. Absent
       * attributes are recorded as passed.
       */
      private static void _validate(Node type, CFMLSecurityAnalyzerValidator validator) {

          boolean vulnerable = false;
          if (type != null) {
              Vector tokens = parts(type);
              // String tokens match neither branch, so literal text never flags, and the first
              // offending part ends the scan.
              for (int i = 0; i < tokens.size(); i++) {
                  Object value = tokens.get(i);
                  if(value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference){
                      VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(value);
                      // A reference flags only if all three conditions hold: vulnerable scope, not
                      // constant, and not an allowed function.
                      if(RulesCommon.isScopeVulnerable(nodetype) && !RulesCommon.isConstantType(nodetype) && !isFunctionAllowed(nodetype)){
                          vulnerable =true;
                          break;
                      }
                  }else if(value instanceof  ASTruntimeCall){
                      ASTruntimeCall func = (ASTruntimeCall)value;
                      if(!FILEINJECTIONALLOWEDFUNCTIONS.contains(func.getFunctionName().toLowerCase())){
                          vulnerable =true;
                          break;
                      }
                  }
              }
          }
          if (vulnerable) {
              validator.collectValidationResult("fileinjection",
                      SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE, null, "warning",type);
              validator.collectInvalidValidationResult("fileinjection", false, type);
          } else {
              validator.collectInvalidValidationResult("fileinjection", true, type);
          }
      }

      /** A literal's tokens; an expression's operands, through its concatenations and casts. */
      private static Vector parts(Node n) {
          // Recursion flattens nested operators, so a & b & c yields the parts of a, b and c in
          // order.
          Vector parts = new Vector();
          if (n instanceof ASTliteral) parts.addAll(((ASTliteral) n).tokens);
          else if (n instanceof ASToperator) for (Node c : n.getDirectChildren()) parts.addAll(parts(c));
          else parts.add(n);
          return parts;
      }

      /**
       * True only for a function-typed variable whose value, lowercased, is in the allowed set;
       * any other type returns false.
       */
      private static boolean isFunctionAllowed(VariableType nodetype) {
          if(!RulesCommon.isFunctionType(nodetype)){
              return false;
          }
          String functionname = nodetype.getValue().toLowerCase();

          if(FILEINJECTIONALLOWEDFUNCTIONS.contains(functionname)){
              return true;
          }
          return false;
      }

      /**
       * Only calls in FILEINJECTIONPRONEMETHODS are checked, and only their first argument. Unlike
       * the tag check, a reference here flags whenever it is neither constant nor an allowed
       * function, whatever its scope.
       */
      public static void validate(ASTfuncparams node,
              CFMLSecurityAnalyzerValidator validator) {

          String functionname = node.getFunctionName().toLowerCase();
          if (!FILEINJECTIONPRONEMETHODS.contains(functionname)) {
              return;
          }

          boolean vulnerable = false;
          // Assumes the call has at least one argument.
          Node value = node.getAllChildren().get(0);
          if(value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference){
              String nodename = RulesCommon.getVariableReferenceNameFromNode(value);
              VariableType nodetype = RulesCommon.getVariableReferenceType(nodename,node);
              if(!RulesCommon.isConstantType(nodetype) && !isFunctionAllowed(nodetype)){
                  vulnerable = true;
              }
          }
          else if(value instanceof ASTliteral){
              // A literal may wrap a runtime call as its first child; if so, that call's
              // name is checked.
              Object first = (value.getAllChildren() == null || value.getAllChildren().isEmpty()) ? null : value.getAllChildren().get(0);
              if (first instanceof ASTruntimeCall) {
                  String fn = ((ASTruntimeCall) first).getFunctionName().toLowerCase();

                  if(!FILEINJECTIONALLOWEDFUNCTIONS.contains(fn)){
                      vulnerable = true;
                  }
              }
          }
          else if(value instanceof  ASTruntimeCall){
              // Direct calls pass only if their name is in the allowed set, e.g. expandpath.
              String fn = ((ASTruntimeCall)value).getFunctionName().toLowerCase();
              if(!FILEINJECTIONALLOWEDFUNCTIONS.contains(fn)){
                  vulnerable = true;
              }
          }

          // Each checked call records exactly one entry, with a warning attached to the call node
          // on failure.
          if (vulnerable) {
              validator.collectValidationResult("fileinjection",
                      SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE, null, "warning",
                      node);
              validator.collectInvalidValidationResult("fileinjection", false, node);
          } else {
              validator.collectInvalidValidationResult("fileinjection", true, node);
          }

      }


      }
