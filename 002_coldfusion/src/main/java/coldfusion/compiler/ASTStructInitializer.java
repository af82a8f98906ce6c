/*
 * A parse-tree node for a struct literal, typed as Object, that keeps the key tokens in a list
 * running parallel to its value children.
 */
package coldfusion.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A struct literal {key = value, key: value, ...}. The values are its children, the key tokens
 * kept in the same order.
 */
public class ASTStructInitializer extends ExprNode {
    final java.util.List<Token> keys = new java.util.ArrayList<Token>();

    ASTStructInitializer(int id) {
        super(id);
        setType(Object.class);
    }

    void add(Token key, ExprNode value) {
        // Keys and children are appended together, so keys.get(i) always belongs to children[i].
        keys.add(key);
        addChild(value);
    }

    /** Key token to value node. */
    public Map getInitializers() {
        // A LinkedHashMap keeps the keys in source order, and each key is the Token object itself.
        Map map = new LinkedHashMap();
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), children[i]);
        }
        return map;
    }
}
