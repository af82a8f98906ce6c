/*
 * Properties are read by an index below getPropertyCount, or checked for by name.
 */
package coldfusion.server;

/**
 * Describes the properties a service exposes through getProperty and setProperty.
 */
public interface ServiceMetaData {
    int getPropertyCount();

    String getPropertyLabel(int index);

    String getPropertyType(int index);

    boolean exists(String name);
}
