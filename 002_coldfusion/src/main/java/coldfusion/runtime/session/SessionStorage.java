/*
 * Contract for an external session store. Sessions are read and written as SessionScope objects by
 * application name and key, and can also be seen as per-key and per-application maps. cleanUp
 * removes expired sessions and returns SessionEndEventInvokers for them.
 */
package coldfusion.runtime.session;

import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Where the sessions of the applications are kept outside the server's memory (a Redis server),
 * so that they outlive the server. A session is stored by its key "CFID_CFTOKEN", and under it by
 * application name.
 */
public interface SessionStorage {

    /** Connects to the store once, failing when it can't be reached. */
    void test(String host, int port, String password, String... args);

    SessionScope getSession(String appName, String key) throws IOException;

    void setSession(String appName, String key, SessionScope s) throws IOException;

    /**
     * The key comes first here, unlike getSession and setSession, which take the application name
     * first.
     */
    void remove(String key, String appName);

    /** Removes the expired sessions. */
    List<SessionEndEventInvoker> cleanUp();

    int getActiveSessionCount(String appName) throws IOException;

    /** The sessions of one key, by application name. */
    ConcurrentMap<String, Object> getApplicationSessionMap(String key) throws IOException;

    /** The sessions of one application, by session key. */
    ConcurrentMap<String, Object> getAppSessions(String appName) throws IOException;

    /**
     * Writes back a whole per-key map, in the form that getApplicationSessionMap returns.
     */
    void setAppSession(String key, ConcurrentMap<String, Object> sessions) throws IOException;

    int getSessionCount() throws IOException;

    Set<SessionKeyObject> getSessionKeyObjects();

    Set<String> getSessionKeys();

    /**
     * Takes the two parts of the session key separately.
     */
    boolean sessionExists(String cfid, String cftoken);

    boolean isMomoryTrackingSupported();

    SessionMemoryMonitor getSessionMemoryMonitor();

    /** Stores the session as it is now, used now. */
    void updateLastAccess(SessionScope session) throws IOException;
}
