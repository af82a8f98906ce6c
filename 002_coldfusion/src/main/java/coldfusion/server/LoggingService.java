/*
 * Contract for named loggers, with the same watch-service switches that other services have.
 */
package coldfusion.server;

import coldfusion.log.Logger;

/**
 * Hands out the server's logs by name, e.g. "coldfusion.server".
 */
public interface LoggingService extends Service {
    Logger getLogger(String name);

    void setEnableWatch(boolean enableWatch);

    void registerWithWatchService();
}
