/*
 * Holds the array member-function names: each entry maps a CF array function name (key) to its
 * member name (value). The base constructor runs defineGenericMethodMapping, then this method,
 * then loadMethodHandles, which finds each key, lowercased, among CFPage's public methods and
 * stores one handle per overload under the lowercased member name, keyed by parameter count minus
 * one.
 */
package coldfusion.runtime.java;

public class ArrayHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        // Keys are lowercased before the CFPage lookup, so "_arrayAppend" only resolves if CFPage
        // has a public method named "_arrayappend" in any case; a missing match is printed and
        // skipped.
        methodMapping.put("_arrayAppend", "append");
        methodMapping.put("ArrayAvg", "avg");
        methodMapping.put("ArrayClear", "clear");
        methodMapping.put("ArrayDeleteAt", "deleteAt");
        methodMapping.put("ArrayInsertAt", "insertAt");
        methodMapping.put("ArrayContains", "contains");
        methodMapping.put("ArrayEach", "each");
        methodMapping.put("ArraySlice", "slice");
        methodMapping.put("ArrayIsEmpty", "isEmpty");
        methodMapping.put("ArrayLen", "len");
        methodMapping.put("ArrayMax", "max");
        methodMapping.put("ArrayMin", "min");
        methodMapping.put("ArrayDelete", "delete");
        methodMapping.put("ArrayFilter", "filter");
        methodMapping.put("ArrayFindAllNoCase", "findAllNoCase");
        methodMapping.put("ArrayPrepend", "prepend");
        methodMapping.put("ArrayResize", "resize");
        methodMapping.put("ArraySet", "set");
        methodMapping.put("ArraySort", "sort");
        methodMapping.put("ArrayFind", "find");
        methodMapping.put("ArrayFindAll", "findAll");
        methodMapping.put("ArraySum", "sum");
        methodMapping.put("ArraySwap", "swap");
        methodMapping.put("ArrayToList", "toList");
        methodMapping.put("ArrayFindNoCase", "findNoCase");
        methodMapping.put("ArrayIsDefined", "isDefined");
        methodMapping.put("ArrayMap", "map");
        methodMapping.put("ArrayReduce", "reduce");
    }

}
