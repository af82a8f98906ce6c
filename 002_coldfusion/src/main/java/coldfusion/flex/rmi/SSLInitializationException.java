/*
 * Unchecked wrapper for a failure setting up the assembler's SSL server sockets.
 */
package coldfusion.flex.rmi;

/** The keystore of the Flex assembler's SSL sockets could not be read or used. */
public class SSLInitializationException extends RuntimeException {
    public SSLInitializationException(Throwable cause) {
        super(cause);
    }
}
