/*
 * An immutable map key for sessions, made of an application name and a session id. Equality
 * ignores case in the application name but not in the id.
 */
package coldfusion.runtime;

import java.io.Serializable;

/** Names one session: its application and its id (without the application prefix). */
public class SessionKeyObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appName;
    private final String sessionId;

    public SessionKeyObject(String appName, String sessionId) {
        this.appName = appName;
        this.sessionId = sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SessionKeyObject)) return false;
        SessionKeyObject k = (SessionKeyObject) o;
        return appName.equalsIgnoreCase(k.appName) && sessionId.equals(k.sessionId);
    }

    public int hashCode() {
        // Lower-casing keeps hashCode consistent with equals: ("App", "1_2") and ("app", "1_2")
        // are equal and have the same hash.
        return appName.toLowerCase().hashCode() * 31 + sessionId.hashCode();
    }
}
