/*
 * Decides whether a session has expired from its last-use time and its allowed idle time.
 */
package coldfusion.runtime.session.external;

import java.io.Serializable;

/** When a stored session was last used and how long it may stay unused (milliseconds). */
public class SessionMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long lastAccess;
    private final long maxInactive;

    public SessionMetadata(long lastAccess, long maxInactive) {
        this.lastAccess = lastAccess;
        this.maxInactive = maxInactive;
    }

    public boolean isExpired() {
        // A negative maxInactive never expires. With lastAccess 1000 and maxInactive 500, a
        // current time of 1500 is not expired and 1501 is.
        return maxInactive >= 0 && System.currentTimeMillis() - lastAccess > maxInactive;
    }
}
