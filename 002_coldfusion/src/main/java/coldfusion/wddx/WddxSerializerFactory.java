/*
 * Picks a writer for a value by testing its type in a fixed order and returning a shared lambda.
 * The writers hand the value to WddxOutputStream methods, and containers call writeObject for each
 * member, so nested values are written recursively through the stream. A null value, like any
 * unsupported type, gets null.
 */
package coldfusion.wddx;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Chooses the serializer for an object by its type: strings, numbers, booleans, dates, binary,
 * record sets, maps (structs), lists and arrays (arrays). Other types have none.
 */
public class WddxSerializerFactory {
    private static final WddxObjectSerializer STRING = new StringSerializer();
    private static final WddxObjectSerializer NUMBER = (out, o) -> {
        Number n = (Number) o;
        // Floating and decimal values are written as doubles and integer types as longs. A
        // BigInteger wider than 63 bits cannot fit in a long, so it is written as a double; 2^64,
        // for example, has bitLength 65.
        if (n instanceof Double || n instanceof Float || n instanceof java.math.BigDecimal
                || (n instanceof java.math.BigInteger && ((java.math.BigInteger) n).bitLength() > 63))
            out.writeDouble(n.doubleValue());
        else
            out.writeLong(n.longValue());
    };
    private static final WddxObjectSerializer BOOLEAN = (out, o) -> out.writeBoolean((Boolean) o);
    private static final WddxObjectSerializer DATE = (out, o) -> out.writeDate((Date) o);
    private static final WddxObjectSerializer BINARY = (out, o) -> out.writeByteArray((byte[]) o);
    private static final WddxObjectSerializer RECORDSET = (out, o) -> out.writeRecordSet((RecordSet) o);
    private static final WddxObjectSerializer ARRAY = (out, o) -> out.writeObjectArray((Object[]) o);
    private static final WddxObjectSerializer LIST = (out, o) -> out.writeObjectArray(((List) o).toArray());
    private static final WddxObjectSerializer MAP = (out, o) -> {
        Map m = (Map) o;
        // The struct records the map's class name, which the deserializer uses to recreate that
        // Map type.
        out.writeStructBegin(m.getClass().getName());
        for (Object e : m.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            // Keys are written in their string form, so a non-string key comes back as a String; a
            // null key becomes "null".
            out.writeVarBegin(String.valueOf(entry.getKey()));
            out.writeObject(entry.getValue());
            out.writeVarEnd();
        }
        out.writeStructEnd();
    };

    public WddxObjectSerializer getSerializer(Object obj) {
        if (obj instanceof String)
            return STRING;
        if (obj instanceof Character)
            return (out, o) -> out.writeChars(o.toString());
        if (obj instanceof Number)
            return NUMBER;
        if (obj instanceof Boolean)
            return BOOLEAN;
        if (obj instanceof Date)
            return DATE;
        if (obj instanceof byte[])
            return BINARY;
        // RecordSet is tested before Map and List, so a record set that also implements one of
        // them is written as a recordset.
        if (obj instanceof RecordSet)
            return RECORDSET;
        // Map comes before List, so an object that is both is written as a struct.
        if (obj instanceof Map)
            return MAP;
        if (obj instanceof List)
            return LIST;
        // Object[] matches any array of a reference type. Primitive arrays other than byte[] fall
        // through to null.
        if (obj instanceof Object[])
            return ARRAY;
        return null;
    }
}
