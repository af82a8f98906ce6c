/*
 * A statement node for a var declaration inside a function. setVariableName stores the token and
 * an upper-cased name, setInitializer attaches the initializer expression, and register adds the
 * name to the enclosing function's locals. The initializer field and the "INITIALIZER" named
 * attribute are kept in step by the overriding setter and getter, so either path reads the same
 * node.
 */
package coldfusion.compiler;

public class ASTvariableDefinition extends StatementNode {
    String         name;
    ExprNode     initializer = null;
    Token         variableNameToken;

    ASTvariableDefinition(int id) {
        super(id);
     }

    void setVariableName(Token tName) {
        variableNameToken = tName;
        // The checks in register compare against this upper-cased form, not the source spelling.
        name = tName.image.toUpperCase();
    }

    void setInitializer(ExprNode newInitializer) {
        initializer = newInitializer;
        newInitializer.jjtSetParent(this);
        setNamedAttribute("INITIALIZER",  newInitializer);
    }

    public void setNamedAttribute(String key, Node value) {
        // Overriding here keeps the field in step even when the attribute is set directly rather
        // than through setInitializer.
        if (key.equals("INITIALIZER")) 
            initializer = (ExprNode) value;
        super.setNamedAttribute(key, value);
    }

    public Node getNamedAttribute(String key) {
        if (key.equals("INITIALIZER")) 
            return initializer;
        else return super.getNamedAttribute(key);
    }


    /*
     * need to make sure that the variable is within a function.   This
     * node can never stand alone.   Parameters of the function
     * cannot be redeclared.
     */

    void register() {
        /*
         * nothing to do when we are part of a client script
         */
        if (getClientScriptParent() != null) {
            return;
        }
        ASTfunctionDefinition func = getFunctionDef();

        // A declaration outside any function is rejected with the original token for error
        // reporting.
        if (func == null) throw new InvalidVarDefinition(variableNameToken);
        else {
            // Redeclaring a parameter is an error.
            if (func.isParameter(name)) {
                throw new VarAlreadyDefinedException(name);
            } else {
                /*
                 * here we need to add it as a local variable
                 */
                if (!(func.isLocalReference(name) || "LOCAL".equals(name))) 
                {
                    func.addLocalVariable(this);
                }
            } 
        }


    }

    private void checkPosition(ASTfunctionDefinition func) {
        // Throws if the name is already a local of the function.
        if (func.isLocalReference(name)) 
            throw new CannotRedefineException(variableNameToken);
    }

    /**
     * Returns true on reaching this node when only variable definitions came before it, and false
     * if this node is not a child. Any other child type before it throws VarPositionException;
     * children after it are never examined.
     */
    private boolean checkCfscript(ASTcfscript cfscript) {
        // only variable definitions may precede this one
        // in the script, anything else is an error.

        for (int i = 0; i < cfscript.children.length; i++) {
            switch (cfscript.children[i].id) {
                case cfml40TreeConstants.JJTVARIABLEDEFINITION: 
                    if (cfscript.children[i] == this) return true;
                 break;
                 default: throw new VarPositionException(this.variableNameToken);
            }
        }
        return false;
    }

    public static final class VarPositionException extends AbstractParseException {
        public String varname;
        public VarPositionException(Token t) {
            super(t);
            varname=t.image;
        }
    }

    public static final class CannotRedefineException extends AbstractParseException {
        public String varname;
        CannotRedefineException(Token name) {
            this.varname= name.image;
        }

         CannotRedefineException(String name) {
            this.varname=name;
        }
    }

    public static final class VarAlreadyDefinedException extends AbstractParseException {
       public String m_sName="";
      
        VarAlreadyDefinedException(String name) {
            
            // Holds the upper-cased name passed by register, not the source spelling.
            m_sName=name;
        }
    }

    public static final class InvalidVarDefinition extends AbstractParseException {
        public String varname;
        
        InvalidVarDefinition(Token name) {
        	super(name);
            this.varname = name.image;
        }
    }
    
}
