package coldfusion.runtime.session;

/**
 * The end of a session that a session store removed, for its application's onSessionEnd. A store
 * whose sessions end without that event hands none back.
 */
public interface SessionEndEventInvoker {
}
