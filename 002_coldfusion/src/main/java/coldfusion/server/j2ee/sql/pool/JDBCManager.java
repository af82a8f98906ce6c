/*
 * Process-wide holder for pooled JDBC connections, reached through the eager singleton. clearPools
 * closes every held connection and then empties the list.
 */
package coldfusion.server.j2ee.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the server's pooled JDBC connections; clearPools closes them all.
 */
public class JDBCManager {

    /**
     * Created when the class is loaded, so every caller shares this one instance.
     */
    private static final JDBCManager instance = new JDBCManager();

    private final List<Connection> pooled = new ArrayList<Connection>();

    public static JDBCManager getInstance() {
        return instance;
    }

    public synchronized void clearPools() {
        for (Connection connection : pooled) {
            // A connection that fails to close is skipped, so the remaining ones are still closed.
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
        // Emptied after the loop, so closed connections are never handed out again.
        pooled.clear();
    }
}
