/*
 * Keeps every application's sessions in a static ConcurrentHashMap keyed by SessionKeyObject, or
 * in a RedisSessionStorage when the runtime settings' sessionStorage map has type "redis". Every
 * public method first calls storage() to choose the backend, so a change of runtime service
 * switches it. Sessions are filed under the application name and the tracker id (CFID_CFTOKEN,
 * without the application prefix). An expired session is removed when it is looked up, and cleanUp
 * sweeps the in-memory map.
 */
package coldfusion.runtime;

import coldfusion.runtime.session.NodeDiscoveryManager;
import coldfusion.runtime.session.SessionStorage;
import coldfusion.runtime.session.external.RedisConfig;
import coldfusion.runtime.session.external.RedisSessionStorage;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of all applications, kept in memory, or in Redis when the runtime settings'
 * "sessionStorage" says so (then they outlive the server); expired ones are dropped when met.
 */
public class SessionTracker {
    /**
     * Used only while storage() returns null. An entry stays until it is removed, found expired on
     * lookup, or swept by cleanUp.
     */
    private static final Map<SessionKeyObject, SessionScope> sessions = new ConcurrentHashMap<SessionKeyObject, SessionScope>();
    private static SessionStorage storage;
    /** The runtime service whose settings chose the store: a server started again chooses anew. */
    private static RuntimeService storageChosenBy;

    /** The session id without the application's prefix ("app_1_2" of app "app" gives "1_2"). */
    public static String extractSessionId(String appName, String sessionId) {
        // The prefix test ignores case and requires the underscore. For app "app", "APP_1_2" gives
        // "1_2", while "apple_1" is returned whole.
        if (sessionId != null && appName != null && sessionId.regionMatches(true, 0, appName + "_", 0, appName.length() + 1)) {
            return sessionId.substring(appName.length() + 1);
        }
        return sessionId;
    }

    /** The store of the runtime settings, made on first use; null when sessions stay in memory. */
    private static synchronized SessionStorage storage() {
        RuntimeService runtime;
        try {
            // Before the server has a runtime service, ServiceFactory throws, and sessions then
            // stay in memory.
            runtime = ServiceFactory.getRuntimeService();
        } catch (RuntimeException notStarted) {
            runtime = null;
        }
        // The services are compared by identity, so the backend is chosen again only when a
        // different runtime object appears. Because the method is synchronized, two threads cannot
        // build two stores.
        if (runtime != storageChosenBy) {
            storageChosenBy = runtime;
            storage = null;
            Map settings = runtime == null ? null : runtime.getSessionStorage();
            // String.valueOf turns a missing type into "null", so only a type equal to "redis",
            // ignoring case, selects Redis.
            if (settings != null && "redis".equalsIgnoreCase(String.valueOf(settings.get("type")))) {
                // getServerId may create and save a server id the first time it is called.
                storage = new RedisSessionStorage(new RedisConfig(settings), new NodeDiscoveryManager(runtime.getServerId()));
            }
        }
        return storage;
    }

    /** The live session, or null when there is none or it expired (it is then removed). */
    public static SessionScope getSession(String appName, String sessionId) {
        SessionStorage store = storage();
        if (store != null) {
            try {
                SessionScope s = store.getSession(appName, sessionId);
                if (s != null && s.expired()) {
                    // The store's remove takes the session id first and the application second,
                    // the reverse of getSession.
                    store.remove(sessionId, appName);
                    return null;
                }
                return s;
            } catch (IOException e) {
                // I/O failures reach callers as unchecked exceptions.
                throw new RuntimeException(e);
            }
        }
        SessionKeyObject key = new SessionKeyObject(appName, sessionId);
        SessionScope s = sessions.get(key);
        if (s != null && s.expired()) {
            // The two-argument remove drops the entry only if it still maps to this expired
            // object, so a session put under the same key by another thread in the meantime
            // survives.
            sessions.remove(key, s);
            return null;
        }
        return s;
    }

    public static void putSession(SessionScope s) {
        SessionStorage store = storage();
        if (store != null) {
            try {
                // Filed under the tracker id, so lookups must pass the id without the application
                // prefix. extractSessionId derives that id from a SESSIONID.
                store.setSession(s.getAppName(), s.getTrackerSessionId(), s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        sessions.put(new SessionKeyObject(s.getAppName(), s.getTrackerSessionId()), s);
    }

    /** At the end of a request: a stored session is written back with what the request put in it. */
    public static void storeSession(Object session) {
        SessionStorage store = storage();
        // Only an external store is written back. In memory, the map already holds the same
        // SessionScope object that the request changed.
        if (store != null && session instanceof SessionScope) {
            try {
                store.updateLastAccess((SessionScope) session);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void removeSession(String appName, String sessionId) {
        SessionStorage store = storage();
        if (store != null) {
            // The arguments are in (id, application) order, as in getSession's remove call.
            store.remove(sessionId, appName);
            return;
        }
        sessions.remove(new SessionKeyObject(appName, sessionId));
    }

    /**
     * Drops the expired sessions and gives them back (for their onSessionEnd); the store removes
     * its expired sessions itself, without that event.
     */
    public static List<SessionScope> cleanUp() {
        // This list stays empty when a store is in use, so stored sessions that expire get no
        // onSessionEnd.
        List<SessionScope> ended = new ArrayList<SessionScope>();
        SessionStorage store = storage();
        if (store != null) {
            store.cleanUp();
            return ended;
        }
        for (Iterator<Map.Entry<SessionKeyObject, SessionScope>> i = sessions.entrySet().iterator(); i.hasNext();) {
            Map.Entry<SessionKeyObject, SessionScope> e = i.next();
            if (e.getValue().expired()) {
                ended.add(e.getValue());
                // Removing through the iterator of a ConcurrentHashMap view is allowed while other
                // threads use the map.
                i.remove();
            }
        }
        return ended;
    }

    public static Iterator getSessionKeyObjects() {
        // A snapshot of the in-memory keys only. Sessions held in an external store are not
        // included.
        return new ArrayList<SessionKeyObject>(sessions.keySet()).iterator();
    }
}
