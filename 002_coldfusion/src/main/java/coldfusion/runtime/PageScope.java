/*
 * Adapts the name operations of Scope to the VariableScope of the page given at construction, so
 * reads and writes land in that page's variables at once.
 */
package coldfusion.runtime;

import java.util.Iterator;

/**
 * The variables of another page as a scope (GetBaseTagData gives a base tag's): reads and
 * writes go to that page's VARIABLES scope.
 */
public class PageScope extends Scope {
    private final VariableScope variables;

    public PageScope(NeoPageContext pageContext) {
        // The scope is fetched once, and this PageScope stays bound to it for its lifetime.
        this.variables = pageContext.getVariableScope();
    }

    protected Object resolveName(String name) {
        return variables.get(name);
    }

    protected boolean containsName(String name) {
        return variables.containsKey(name);
    }

    protected void bindName(String name, Object value) {
        variables.put(name, value);
    }

    protected void unbindName(String name) {
        variables.remove(name);
    }

    protected Iterator getNames() {
        return variables.keySet().iterator();
    }

    public int size() {
        return variables.size();
    }
}
