/*
 * Exposes the Hibernate class metadata and mapping built for one persistent CFC, and resolves CFML
 * property names, which ignore case, to the exact names Hibernate uses. getPropertyType builds on
 * getPropertyName, so an unknown name gives null at both levels.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.CFCMetadata;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

/**
 * The mapping of a persistent CFC as the engine built it (its class metadata and mapping).
 */
public class CFCMetadataImpl implements CFCMetadata {

    private final ClassMetadata classMetadata;
    private final PersistentClass mapping;

    public CFCMetadataImpl(ClassMetadata classMetadata, PersistentClass mapping) {
        this.classMetadata = classMetadata;
        this.mapping = mapping;
    }

    public String getEntityName() {
        return classMetadata.getEntityName();
    }

    /**
     * The identifier is checked on its own because Hibernate's getPropertyNames does not include
     * it. Returns the mapped spelling, for example "ID" becomes "id", or null when nothing
     * matches.
     */
    public String getPropertyName(String name) {
        String id = classMetadata.getIdentifierPropertyName();
        if (id != null && id.equalsIgnoreCase(name)) {
            return id;
        }
        for (String property : classMetadata.getPropertyNames()) {
            if (property.equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public Class getPropertyType(String name) {
        String property = getPropertyName(name);
        if (property == null) {
            return null;
        }
        // The id type must come from getIdentifierType, because getPropertyType covers only the
        // non-identifier properties.
        Type type = property.equals(classMetadata.getIdentifierPropertyName())
                ? classMetadata.getIdentifierType() : classMetadata.getPropertyType(property);
        return type.getReturnedClass();
    }

    public PersistentClass getMapping() {
        return mapping;
    }
}
