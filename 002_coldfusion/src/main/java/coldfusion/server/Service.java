/*
 * Lifecycle and property contract that every service shares. start, stop and restart may fail with
 * the checked ServiceException.
 */
package coldfusion.server;

import java.util.Map;

/**
 * A server service: started and stopped by the server, configured through a resource map and
 * described by its metadata.
 */
public interface Service {
    void start() throws ServiceException;

    void stop() throws ServiceException;

    void restart() throws ServiceException;

    int getStatus();

    ServiceMetaData getMetaData();

    Object getProperty(String name);

    void setProperty(String name, Object value);

    Map getResourceBundle();
}
