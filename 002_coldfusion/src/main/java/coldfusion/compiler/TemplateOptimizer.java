package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;

import java.lang.reflect.Method;

import static coldfusion.compiler.cfml40TreeConstants.*;

/**
 * Rewrites a node by id and returns the node, a replacement, or null.
 */
final class TemplateOptimizer implements TreeTransformer {
	public Node preTransform(Node n) {return n;}
	public Node transform(Node n) {
		switch (n.id) {
	  	case JJTPCDATA:    
	  		n = pcdata((ASTpcdata)n);
	  	break;
	    case JJTCFSCRIPT: 
	      	n = cfscript(n);
	    break;
	    case JJTCFTRY:     
	      	n = cftry((ASTcftry)n);
	    break;
	    case JJTCFSWITCH:
	       	n = cfswitch((ASTcfswitch)n);
	    break;        
		// Falls through on purpose: a concatenation is flattened and then folded like the ids below.
		case JJTCONCAT:
			// flattened, then folded
			n = flatten((ExprNode)n);
      	case JJTADD:
      	case JJTSUB:
      	case JJTMOD:
      	case JJTMUL:
      	case JJTDIV:
      	case JJTIDIV:
      	case JJTPOW:
      	case JJTEQV:
      	case JJTIMP:
      	case JJTXOR:
      	case JJTNOT:
      	case JJTNEG:
      	case JJTAND:
      	case JJTOR:
      	case JJTCONTAINS:
      	case JJTNOTCONTAINS:
      	case JJTCAST:
      	case JJTTERNARY:
      	case JJTELVIS:
      	case VariableReference.RUNTIME_CALL:
			n = fold((ExprNode)n);      
		break;
      	// Comparisons that remain after folding are rewritten into a _compare call.
      	case JJTLT:
		case JJTLTE:
		case JJTGT:
		case JJTGTE:
		case JJTEQ:
		case JJTNEQ:
		case JJTLTSYM:
		case JJTLTESYM:
		case JJTGTSYM:
		case JJTGTESYM:
		case JJTEQSYM:
		case JJTNEQSYM:
			n = fold((ExprNode)n);
			if (n.id != JJTLITERAL)
				transformCompare((ASToperator) n);
			break;	
	   	case VariableReference.VARIABLE_REFERENCE:
			n = variable((ASTsimpleVariableReference)n);
		break;
		default:
		break;
		}
		return n;
  	}

	final static Method 
		compareD2O = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", 
			new Class[] { double.class, Object.class }),
		compareO2D = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", 
			new Class[] { Object.class, double.class }),
		compareS2O = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", 
			new Class[] { String.class, Object.class }),
		compareO2S = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", 
			new Class[] { Object.class, String.class });

	private void transformCompare(ASToperator op) {

		if (op.getClientScriptParent() != null) return; //cannot optimize for client script

		int childindex;
		// Uses the first child that is a literal whose first token is not an expression; if
		// neither child qualifies, the node is left unchanged.
		if (op.subexpr(0).id == JJTLITERAL
		&& !(((ASTliteral)op.subexpr(0)).tokens.elementAt(0) instanceof ExprNode))
			childindex = 0;
		else if (op.subexpr(1).id == JJTLITERAL
		&& !(((ASTliteral)op.subexpr(1)).tokens.elementAt(0) instanceof ExprNode))
			childindex = 1; 
		else 
			return;	
    
		ASTliteral child = (ASTliteral)op.subexpr(childindex);
	  	ExprNode lhs;

		// A string literal that parses as a number, for example "10", becomes 10.0 and uses the
		// double overload; otherwise the string overload is used. Non-string literals use the
		// double overload.
		if (child.getType() == String.class) {
			String s = (String)child.tokens.get(0);
			try {
				double d = Cast._double(s);
				child.tokens.set(0, new Double(d));
				child.setType(double.class);
				lhs = new ASTruntimeCall(op.jjtGetParent(), 
					childindex == 0 ? compareD2O : compareO2D, op.children);
			} catch (Exception ex) {
				lhs = new ASTruntimeCall(op.jjtGetParent(), 
					childindex == 0 ? compareS2O : compareO2S, op.children);
			}
		} else {
			lhs = new ASTruntimeCall(op, 
				childindex == 0 ? compareD2O : compareO2D, op.children);
		}
		
		// Must replace both children.
		op.jjtAddChild(lhs, 0);
		// The operator now compares _compare(original children) with 0.0.
		op.jjtAddChild(new ASTliteral(new Double(0), op), 1);
	}
	
	/**
	 * 0x3fff is 16383 characters; longer folded strings are left unfolded.
	 */
	final static int literalLimit = 0x3fff;
  
  	/* "Folds" the expression under the node pointed to by n, if possible.
   	 * @return a literal token if no exceptions.
   	 */
  	private Node fold(ExprNode n) {
  		// Cannot be sure generated values for a node that is a child of the 
  		// JSAssembler tree will match a "folded" value
  		if (n.getClientScriptParent() != null) {
  			return n;
  		}
  		
		//check if the operation has any children thta are not literals
		int count = n.jjtGetNumChildren();
		for (int i = 0; i < count; i ++) {
			if (n.jjtGetChild(i).id != JJTLITERAL) {
				return n;
			}
		}
		
		//check if this operation is possible
		Class type = n.getType();

		// long values and non-String objects are never folded.
		if (type == null || type == long.class || 
		(!type.isPrimitive() && type != String.class)) {
			return n;
		}
	    
	    //can be performed
	    try {
	    	Object value = EvaluateEngine.evaluateNode(n);
	     	if (value instanceof String && ((String)value).length() > literalLimit) {
	    		return n;
	    	}
		
		   	ASTliteral literal = new ASTliteral(value, n.jjtGetParent());
		   	
			//set the start token for the literal
		    literal.setStartToken( n.getStartToken() );
		
		    // A failure while copying the end token is ignored; the literal keeps only the start
		    // token.
		    try{
		    if( n.getEndToken() != null )
		    	literal.setEndToken( n.getEndToken() );
		    }catch( Exception e ){}		 
		    	 
	    	return literal;
		} catch (Exception e) {
	    	// Any evaluation error leaves the node unchanged.
	    	return n;
		}
	}
		  
	private ExprNode variable(ASTsimpleVariableReference var) {
		var.declareVariable(var.getCodegenVariableName());
		return var;
	}
	
	
  	/** Flatten combining a node with its children of the same node type.
   	 *  
   	 * @param node the node to flatten
   	 * @return the flattened node
   	 */
  	private ExprNode flatten(ExprNode node) {
		// Counts the children after merging; for example, a node with children (x, y) of the same
		// id and z gives 3. Only one level is merged.
		int count = 0;				
		for (int i = 0; i < node.children.length; i ++) {
			if (node.children[i].id == node.id) {
				count += node.children[i].children.length;
			} else {
				count ++;
			}	
		}		
		Node[] children = node.children;
			
		node.children = null;

    	// Fills from the end so each child lands at its final index.
    	for (int i = children.length - 1; i >= 0; i--) {		 
			if (children[i].id == node.id) {
				for (int j = children[i].children.length - 1; j >= 0; j--) {
					Node child = children[i].children[j];
					count--;
		        	node.jjtAddChild(child, count);
		          	child.jjtSetParent(node);
		      	}
	    	} else {
		    	Node child = children[i];
		    	count--;
		       	node.jjtAddChild(child, count);
		        child.jjtSetParent(node);
		    }	
		}
		return node;
	}
	
	Node pcdata(ASTpcdata pcdata) {
		int wsSetting = pcdata.getWhitespaceManagementSetting();
		// A result of 2 drops the text node.
		if(pcdata.checkForSilentTag(wsSetting) == 2) 
  			return null;
  		return pcdata;
	}
	
	Node cftry(ASTcftry cftry) {
		if (cftry.isEmptyTry()) {
			return null;
		}
		return cftry;
	}

	Node cfswitch(ASTcfswitch cfswitch) {
		if (cfswitch.children == null){
			return  null;
		}
		return cfswitch;
	}
	
	Node cfscript(Node cfscript) {
		// Keep a script inside a <cftry> that has a finally block
		if(cfscript.jjtGetParent() instanceof ASTcftry){
			ASTcftry tryNode = (ASTcftry)cfscript.jjtGetParent();
			if(tryNode.finallyStmt != null){
				return cfscript;
			}
		}
		
		//if the script has no children, remove it
		if (cfscript.jjtGetNumChildren() == 0) {
			return null;
		}
		return cfscript; 
	}
}
