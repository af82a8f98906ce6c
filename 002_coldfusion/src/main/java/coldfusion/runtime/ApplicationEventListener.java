/*
 * ApplicationScopeTracker's end step calls EventListeners.beforeApplicationStop before the
 * application's onApplicationEnd, and EventListeners.onApplicationStop after it.
 */
package coldfusion.runtime;

/**
 * A listener to the start, change and stop of CFML applications, registered with
 * EventListeners.
 */
public interface ApplicationEventListener {
    void beforeApplicationStart(ApplicationScope appScope);

    void onApplicationStart(ApplicationScope appScope);

    void onApplicationChange(ApplicationScope appScope);

    void beforeApplicationStop(ApplicationScope appScope);

    void onApplicationStop(ApplicationScope appScope);
}
