/*
 * Adds to a QueryTable a metadata Struct made with each instance; getMetadata hands out that same
 * Struct, so entries put into it stay with the query.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.util.Map;

/**
 * The result of a query run against a data source: the rows, with what was run (SQL,
 * SQLPARAMETERS, EXECUTIONTIME, RECORDCOUNT, CACHED) as its metadata.
 */
public class Query extends QueryTable {
    private static final long serialVersionUID = 1L;
    private final Struct metadata = new Struct();

    public Query(int rowCount, String[] columnNames, String[] typeNames, int[] types) {
        super(rowCount, columnNames, typeNames, types);
    }

    public Map getMetadata() {
        return metadata;
    }
}
