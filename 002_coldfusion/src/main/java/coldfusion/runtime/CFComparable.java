/*
 * Declares one method; implementations receive the identity map so that nested comparisons can
 * share it and stop on cycles.
 */
package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A CFML value that compares by content (ObjectEquals). circularReferenceMap holds the values
 * already under comparison, so self-referencing values end.
 */
public interface CFComparable {
    boolean objectEquals(Object o, IdentityHashMap<Object, Map> circularReferenceMap);
}
