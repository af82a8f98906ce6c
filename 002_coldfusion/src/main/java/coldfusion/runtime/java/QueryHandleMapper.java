/*
 * Supplies the method-name table for query objects; MethodHandleFactory registers this mapper for
 * Table under TYPE_QUERY. Each entry pairs a CFML query function name, as the key, with a shorter
 * member method name, such as QueryAddRow with addRow.
 */
package coldfusion.runtime.java;

public class QueryHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping(){
        methodMapping.put("QueryAddColumn","addColumn");
        methodMapping.put("QueryAddRow","addRow");
        methodMapping.put("QueryConvertForGrid","convertForGrid");
        methodMapping.put("QuerySetCell","setCell");
        methodMapping.put("QueryGetRow","getRow");
        methodMapping.put("QueryKeyExists", "keyExists");
        methodMapping.put("ValueArray", "valueArray");
        methodMapping.put("QueryEach", "each");
        methodMapping.put("QueryFilter","filter");
        methodMapping.put("QueryMap", "map");
        methodMapping.put("QueryReduce", "reduce");
        methodMapping.put("QuerySort","sort");
    }

}
