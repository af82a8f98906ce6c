/*
 * Fills the inherited methodMapping with pairs that link Struct built-in function names to shorter
 * member names, mostly by dropping the Struct prefix.
 */
package coldfusion.runtime.java;

public class StructHandleMapper extends AbstractMethodHandleMapper {

    public void defineMethodMapping(){

        // Targets are lower-camel, except KeyExists, which keeps a capital K. The append entry is
        // keyed by the underscore form _structAppend, not StructAppend.
        methodMapping.put("StructIsEmpty", "isEmpty");
        methodMapping.put("_structAppend", "append");
        methodMapping.put("StructClear", "clear");
        methodMapping.put("StructCopy", "copy");
        methodMapping.put("StructCount", "count");
        methodMapping.put("StructDelete", "delete");
        methodMapping.put("StructFind", "find");
        methodMapping.put("StructFindValue", "findValue");
        methodMapping.put("StructUpdate", "update");
        methodMapping.put("StructSort", "sort");
        methodMapping.put("StructInsert", "insert");
        methodMapping.put("StructEach", "each");
        methodMapping.put("StructKeyArray", "keyArray");
        methodMapping.put("StructKeyExists", "KeyExists");
        methodMapping.put("StructKeyList", "keyList");
        methodMapping.put("StructMap", "map");
        methodMapping.put("StructReduce", "reduce");
        methodMapping.put("StructFindKey", "findKey");
        methodMapping.put("StructFilter", "filter");
        methodMapping.put("StructSetMetaData", "setMetaData");
        methodMapping.put("StructGetMetaData", "getMetaData");
        methodMapping.put("StructToSorted", "toSorted");
    }
}
