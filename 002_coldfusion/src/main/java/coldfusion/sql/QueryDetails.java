package coldfusion.sql;

import java.io.Serializable;

/**
 * The id of a cached query in the QUERY region of the cache; the cache functions remove cached
 * queries by it.
 */
public class QueryDetails implements Serializable {
    private static final long serialVersionUID = 1L;
}
