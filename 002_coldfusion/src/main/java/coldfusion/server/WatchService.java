/*
 * Service contract for watching the configuration directory: a switch for whether watching is on,
 * registration of the services to notify, and listeners that can be added and removed while it
 * runs.
 */
package coldfusion.server;

import coldfusion.watch.Watcher;

/**
 * Watches the config directory and tells the registered services when their files change.
 */
public interface WatchService extends Service {
    boolean isWatchEnabled();

    void registerServices();

    void addListener(Watcher.Listener listener);

    void removeListener(Watcher.Listener listener);
}
