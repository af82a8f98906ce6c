/*
 * Callback interface for ConfigMap changes, with overloads giving less or more detail.
 */
package coldfusion.server;

/**
 * Told when a ConfigMap changes, with the key and value where known.
 */
public interface ConfigMapListener {
    void mapModified();

    void mapModified(ConfigMap map, Object key);

    void mapModified(ConfigMap map, Object key, Object value);
}
