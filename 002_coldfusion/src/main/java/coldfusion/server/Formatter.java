/*
 * Single-method contract. The implementations shown return the stored form or throw
 * IllegalArgumentException to refuse a value.
 */
package coldfusion.server;

/**
 * Converts a value put into a ConfigMap to the form stored for its key; ConfigMap names the
 * formatter class in the service's resource bundle ("name.formats").
 */
public interface Formatter {
    Object format(Object value, Service service, String valuename);
}
