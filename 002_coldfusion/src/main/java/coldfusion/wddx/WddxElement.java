/*
 * Base class of the deserializer's element handlers. Its defaults suit the strictest element: no
 * text except white space and no children. Subclasses override only the callbacks their element
 * needs. Once onEndElement has run, the parent reads the value and, for scalar types, a SQL type
 * code and name.
 */
package coldfusion.wddx;

import org.xml.sax.Attributes;

/**
 * Reads one element of a WDDX packet: told of its attributes, its text and each finished child,
 * it ends with the value the element stands for.
 */
public class WddxElement {
    private Object value;
    /**
     * Stays 0, and typeName null, unless a subclass calls setType.
     */
    private int sqlType;
    private String typeName;

    public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
    }

    /** Text between the tags; only white space is allowed unless the element holds text. */
    public void onCharacters(char[] ch, int start, int length) throws WddxDeserializationException {
        // Only the given slice is checked. White space passes, so indentation between child tags
        // is allowed.
        for (int i = start; i < start + length; i++) {
            if (!Character.isWhitespace(ch[i]))
                throw new BadCharacterDataException(getClass().getSimpleName());
        }
    }

    public void onChildElement(WddxElement child) throws WddxDeserializationException {
        // Handlers that take children override this; some call it to refuse children of the wrong
        // kind.
        throw new WddxDeserializer.UnexpectedElementException(child.getClass().getSimpleName());
    }

    public void onEndElement() throws WddxDeserializationException {
    }

    public Object getValue() {
        return value;
    }

    protected void setValue(Object value) {
        this.value = value;
    }

    /** The SQL type (java.sql.Types) and its name, for a record set column of such values. */
    public void setType(int sqlType, String typeName) {
        this.sqlType = sqlType;
        this.typeName = typeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }
}
