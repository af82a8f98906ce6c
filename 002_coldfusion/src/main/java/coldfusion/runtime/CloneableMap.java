/*
 * Contract for maps that are copied either shallowly through clone or deeply through duplicate,
 * which may throw IllegalAccessException.
 */
package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A map that StructCopy can clone (shallow) and Duplicate can copy deeply. refCache maps each
 * original already copied in one run to its copy.
 */
public interface CloneableMap extends Cloneable {
    Object clone();

    Map duplicate(IdentityHashMap refCache) throws IllegalAccessException;
}
