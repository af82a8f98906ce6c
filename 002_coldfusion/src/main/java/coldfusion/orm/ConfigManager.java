/*
 * Keeps one ORM configuration per application name: initConfiguration creates it from the
 * application's folder, and the other methods extend, read or remove it.
 */
package coldfusion.orm;

/**
 * Keeps the ORM configuration of each application by application name.
 */
public interface ConfigManager {

    void initConfiguration(String appName, String appLocation);

    void buildSearchMetadata(String appName);

    ORMConfiguration getConfiguration(String appName);

    ORMConfiguration removeConfiguration(String appName);
}
