package coldfusion.runtime;

/**
 * A listener to the start, change and stop of CFML applications, registered with
 * EventListeners.
 */
public interface ApplicationEventListener {
}
