/*
 * Hibernate calls this Getter to read one entity property. It takes the value from the CFC's
 * VARIABLES scope through getProperty, or from a Map owner, and converts simple values to the Java
 * class of the mapped Hibernate type through ORMUtils.getTypedValue. The name, the type and the
 * entity name are fixed at construction; the entity name is used only by toString.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.type.Type;

/**
 * Reads a property of a persistent CFC for the engine, as a value of the property's mapped type
 * (a CFML value such as the string "3" becomes the Integer 3; an empty string of a type that is
 * not text becomes null). Relations and collections are handed over as they are.
 */
public class CFCPropertyGetter implements Getter {

    private final String name;
    private final Type type;
    private final String entityName;

    public CFCPropertyGetter(String name, Type type, String entityName) {
        this.name = name;
        this.type = type;
        this.entityName = entityName;
    }

    public Object get(Object owner) {
        Object value;
        // A Map owner is read by key directly; any other owner yields null.
        if (owner instanceof PersistentTemplateProxy) {
            value = ((PersistentTemplateProxy) owner).getProperty(name);
        } else if (owner instanceof Map) {
            value = ((Map) owner).get(name);
        } else {
            return null;
        }
        // Nulls, associations and components skip conversion because Hibernate handles those
        // values itself; a null type means there is nothing to convert to.
        if (value == null || type == null || type.isAssociationType() || type.isComponentType()) {
            return value;
        }
        return ORMUtils.getTypedValue(value, type.getReturnedClass());
    }

    /**
     * Inserts read the same value as ordinary reads; the merge map and the session are ignored.
     */
    public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
        return get(owner);
    }

    /**
     * There is no Java field or method behind the property, so every reflection hook returns null.
     */
    public Member getMember() {
        return null;
    }

    public Class getReturnType() {
        // With no mapped type, the declared return type falls back to Object.
        return type == null ? Object.class : type.getReturnedClass();
    }

    public String getMethodName() {
        return null;
    }

    public Method getMethod() {
        return null;
    }

    public String toString() {
        return entityName + "." + name;
    }
}
