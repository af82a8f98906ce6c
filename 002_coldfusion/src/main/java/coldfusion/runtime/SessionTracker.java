package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The sessions of all applications, kept in memory; expired ones are dropped when met. */
public class SessionTracker {
    private static final Map<SessionKeyObject, SessionScope> sessions = new ConcurrentHashMap<SessionKeyObject, SessionScope>();

    /** The session id without the application's prefix ("app_1_2" of app "app" gives "1_2"). */
    public static String extractSessionId(String appName, String sessionId) {
        if (sessionId != null && appName != null && sessionId.regionMatches(true, 0, appName + "_", 0, appName.length() + 1)) {
            return sessionId.substring(appName.length() + 1);
        }
        return sessionId;
    }

    /** The live session, or null when there is none or it expired (it is then removed). */
    public static SessionScope getSession(String appName, String sessionId) {
        SessionKeyObject key = new SessionKeyObject(appName, sessionId);
        SessionScope s = sessions.get(key);
        if (s != null && s.expired()) {
            sessions.remove(key, s);
            return null;
        }
        return s;
    }

    public static void putSession(SessionScope s) {
        sessions.put(new SessionKeyObject(s.getAppName(), s.getTrackerSessionId()), s);
    }

    public static void removeSession(String appName, String sessionId) {
        sessions.remove(new SessionKeyObject(appName, sessionId));
    }

    /** Drops the expired sessions and gives them back (for their onSessionEnd). */
    public static List<SessionScope> cleanUp() {
        List<SessionScope> ended = new ArrayList<SessionScope>();
        for (Iterator<Map.Entry<SessionKeyObject, SessionScope>> i = sessions.entrySet().iterator(); i.hasNext();) {
            Map.Entry<SessionKeyObject, SessionScope> e = i.next();
            if (e.getValue().expired()) {
                ended.add(e.getValue());
                i.remove();
            }
        }
        return ended;
    }

    public static Iterator getSessionKeyObjects() {
        return new ArrayList<SessionKeyObject>(sessions.keySet()).iterator();
    }
}
