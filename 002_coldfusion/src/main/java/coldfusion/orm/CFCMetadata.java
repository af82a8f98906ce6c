/*
 * Read-only view of how one persistent CFC was mapped: its entity name, and for a property name
 * given in any case, the mapping's own spelling and Java type.
 */
package coldfusion.orm;

/**
 * The mapping of one persistent CFC as the engine built it: its entity name and its properties
 * (looked up without regard to case) with their Java types.
 */
public interface CFCMetadata {

    String getEntityName();

    /** The mapped property of that name as it is spelt in the mapping, or null. */
    String getPropertyName(String name);

    /** The Java type of the property's values, or null. */
    Class getPropertyType(String name);
}
