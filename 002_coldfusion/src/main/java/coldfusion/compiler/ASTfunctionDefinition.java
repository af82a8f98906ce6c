/*
 * Tree node for a user-defined function that records its names, its parameters, a default per
 * parameter and its var-declared locals for the code generator. Parameters are kept twice:
 * upper-cased for the case-insensitive lookups in isParameter and getDefault, and as written for
 * names the user sees. Both lists grow together in addParameter, so index i refers to the same
 * parameter in each; FunctionAssembler relies on that pairing when it builds ARGUMENTS and the
 * metadata.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user-defined function (cffunction or script function); a closure when written as an
 * expression. Its body is the children; parameter and local names are kept upper-cased.
 */
public class ASTfunctionDefinition extends ExprNode {
    private String userName;
    private String codeGenName;
    private final List<String> parameters = new ArrayList<String>();
    private final List<String> parameterNames = new ArrayList<String>();
    private final Map<String, ASTvariableDefinition> locals = new LinkedHashMap<String, ASTvariableDefinition>();
    private boolean closure;
    private boolean anonymousClosure;

    ASTfunctionDefinition(int id) {
        super(id);
        setType(Object.class);
    }

    /** The name as declared. */
    public String getUserName() {
        return userName;
    }

    void setUserName(String name) {
        userName = name;
    }

    /** The name used for the generated class, unique within the page. */
    public String getCodeGenName() {
        return codeGenName;
    }

    void setCodeGenName(String name) {
        codeGenName = name;
    }

    void addParameter(String name) {
        parameters.add(name.toUpperCase());
        parameterNames.add(name);
    }

    public List<String> getParameters() {
        return parameters;
    }

    /** The parameter names as written, for the metadata and the ARGUMENTS scope. */
    public List<String> getParameterNames() {
        return parameterNames;
    }

    /** The value a parameter takes when the call leaves it out; a named attribute, so tree walks reach it. */
    void setDefault(String name, ExprNode value) {
        // The default is reparented to this node. Its key is prefixed and upper-cased, so name
        // count is stored as DEFAULT.COUNT and x and X share one slot.
        value.jjtSetParent(this);
        setNamedAttribute("DEFAULT." + name.toUpperCase(), value);
    }

    ExprNode getDefault(String name) {
        return (ExprNode) getNamedAttribute("DEFAULT." + name.toUpperCase());
    }

    boolean isParameter(String name) {
        return parameters.contains(name.toUpperCase());
    }

    boolean isLocalReference(String name) {
        return locals.containsKey(name.toUpperCase());
    }

    void addLocalVariable(ASTvariableDefinition def) {
        // def.name is used as the key unchanged, while isLocalReference upper-cases what it looks
        // up, so a name must already be upper case to be found; a second definition of the same
        // name replaces the first.
        locals.put(def.name, def);
    }

    public boolean isClosure() {
        return closure;
    }

    void setClosure(boolean closure) {
        this.closure = closure;
    }

    public boolean isAnonymousClosure() {
        return anonymousClosure;
    }

    void setAnonymousClosure(boolean anonymous) {
        anonymousClosure = anonymous;
        // Anonymous implies closure; clearing anonymous leaves closure as it was.
        if (anonymous) {
            closure = true;
        }
    }
}
