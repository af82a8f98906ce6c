/*
 * Callers get a fresh list on each call, and reset has no state to clear.
 */
package coldfusion.monitor.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of the data sources' connection pools. No pool reports its use to the monitor yet,
 * so the list is empty.
 */
public class JDBCPoolMonitor {

    public List getDbPoolStats() {
        return new ArrayList();
    }

    public void reset() {
    }
}
