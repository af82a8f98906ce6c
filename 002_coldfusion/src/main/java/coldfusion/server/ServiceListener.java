/*
 * Single-callback interface that gives no detail about which setting changed.
 */
package coldfusion.server;

/**
 * Told when a service's settings have changed.
 */
public interface ServiceListener {
    void serviceModified();
}
