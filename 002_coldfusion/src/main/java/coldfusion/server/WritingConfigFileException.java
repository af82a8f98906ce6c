/*
 * Unchecked service error raised when a configuration file cannot be written.
 */
package coldfusion.server;

/**
 * A service configuration file could not be written; the message names the file.
 */
public class WritingConfigFileException extends ServiceRuntimeException {
    public WritingConfigFileException(String path) {
        // The path is joined into the message exactly as given.
        super("Unable to write the configuration file " + path);
    }
}
