/*
 * Holds a single Node built from the name given at construction; that node stays fixed for the
 * manager's life, and Node only stores its name.
 */
package coldfusion.runtime.session;

import java.util.Collections;
import java.util.Iterator;

/**
 * The servers that share a session store. This server is the only node: it lists its own sessions
 * in the store under its name and cleans them up itself.
 */
public class NodeDiscoveryManager {
    private final Node node;

    public NodeDiscoveryManager(String nodeName) {
        this.node = new Node(nodeName);
    }

    public Node getNode() {
        return node;
    }

    /** The names of the nodes whose expired sessions this server removes. */
    public Iterator<String> getNodesForSessionCleanup() {
        // Always exactly one name, this node's, so cleanup covers only the sessions listed under
        // it.
        return Collections.singletonList(node.getName()).iterator();
    }

    public static class Node {
        private final String name;

        public Node(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
