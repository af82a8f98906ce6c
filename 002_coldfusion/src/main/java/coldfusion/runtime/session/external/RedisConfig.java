/*
 * Reads the settings map once into connection values, using localhost, 6379, 2000 ms and database
 * 0 for missing entries; only the password can change afterwards.
 */
package coldfusion.runtime.session.external;

import coldfusion.runtime.Cast;

import java.util.Map;

/**
 * Where the Redis server of the sessions is: the "sessionStorage" settings of neo-runtime.xml
 * (host, port, password, timeout in milliseconds, database).
 */
public class RedisConfig {
    private final String host;
    private final int port;
    private final int timeout;
    private final int database;
    private String password;

    public RedisConfig(Map settings) {
        host = settings.get("host") == null ? "localhost" : String.valueOf(settings.get("host"));
        port = settings.get("port") == null ? 6379 : Cast._int(settings.get("port"));
        timeout = settings.get("timeout") == null ? 2000 : Cast._int(settings.get("timeout"));
        database = settings.get("database") == null ? 0 : Cast._int(settings.get("database"));
        Object p = settings.get("password");
        // A missing password and an empty one both become null; any other value is stored as its
        // text.
        password = p == null || "".equals(p) ? null : String.valueOf(p);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDatabase() {
        return database;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
