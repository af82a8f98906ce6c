/*
 * Fills itself from pairs at even and odd indexes, and a repeated name overwrites the earlier
 * value.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

/**
 * Metadata of a component, function or property (GetMetaData): attribute names to values, the
 * names matching in any case. Compiled pages build it from an array of alternating names and
 * values.
 */
public class AttributeCollection extends CaseInsensitiveMap<Object> {
    private static final long serialVersionUID = 1L;

    public AttributeCollection(Object[] namesAndValues) {
        // The i + 1 bound drops a trailing name that has no value. Names go through
        // String.valueOf, so a null name becomes "null".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
        }
    }
}
