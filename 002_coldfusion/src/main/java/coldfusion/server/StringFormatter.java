package coldfusion.server;

/**
 * Stores a setting as its text.
 */
public class StringFormatter implements Formatter {
    public Object format(Object value, Service service, String valuename) {
        return value == null ? null : value.toString();
    }
}
