/*
 * Walks a node tree depth first and lets a TreeTransformer rewrite each node. preTransform runs on
 * the way down, then the children and named attributes are walked, and transform runs on the way
 * up. The value transform returns replaces the node in its parent, and a child whose walk returns
 * null is removed from its parent's array.
 */
package coldfusion.compiler;

import java.util.Enumeration;

public class Treewalker implements cfml40TreeConstants {

	public static Node postorder(Node n, TreeTransformer analyzer) {
		if (n == null) {
			return null;
		}
		n = analyzer.preTransform(n);
		int i = 0;
		int j = 0;
		// i reads the original slots and j writes the kept ones. For example, with children
		// [a,b,c] and b's walk returning null, the loop ends with i=3 and j=2, and the array is
		// cut to [a,c]. The length is read again on each pass because the array can grow while a
		// child is walked.
		for (; n.children != null && i < n.children.length; i++) {
			Node newNode = postorder(n.children[i], analyzer);
			if (newNode != null) {
				// The transformer may insert nodes into this array while a child is walked. Both
				// counters step over those nodes, and the count is cleared so they are skipped
				// only once.
				if (n.insertedNodeCount > 0) {
					i += n.insertedNodeCount;
					j += n.insertedNodeCount;
					n.insertedNodeCount = 0;
				}
				if (!n.children[j].insertedNode) {
					n.children[j] = newNode;
					if (i > j && (analyzer instanceof TemplateOptimizer)) {
						// In the optimizer, a node moved into an earlier slot is no longer treated as inserted.
						n.children[j].insertedNode = false;
					}
				}
				j++;
			}
		}
		if (j < i) {
			if (j == 0) {
				n.children = null;
			} else {
				Node[] newChildren = new Node[j];
				System.arraycopy(n.children, 0, newChildren, 0, j);
				n.children = newChildren;
			}
		}
		if (n instanceof NamedAttributeNode) {
			NamedAttributeNode nAttrNode = (NamedAttributeNode) n;
			Enumeration attrNames = nAttrNode.getAttrNames();
			while (attrNames != null && attrNames.hasMoreElements()) {
				try {
					String key = attrNames.nextElement().toString();
					Node oldAttr = nAttrNode.getNamedAttribute(key);
					if (oldAttr != null) {
						Node newAttr = postorder(oldAttr, analyzer);
						// An unchanged attribute is left alone. A replacement, or a null result,
						// is stored back through setNamedAttribute.
						if (newAttr != null && newAttr.equals(oldAttr)) {
							continue;
						}
						nAttrNode.setNamedAttribute(key, newAttr);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					throw ParseException.wrap(ex, n);
				}
			}
		}
		return analyzer.transform(n);
	}
}
