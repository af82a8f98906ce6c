/*
 * Unchecked exception whose message joins the path with the cause's toString, and which keeps the
 * cause for chaining.
 */
package coldfusion.server;

/**
 * A service configuration file could not be read; the message names the file.
 */
public class ParsingConfigFileException extends ServiceRuntimeException {
    public ParsingConfigFileException(String path, Throwable cause) {
        super("Unable to parse the configuration file " + path + ": " + cause, cause);
    }
}
