/*
 * A checked exception that only wraps the cause of an export failure.
 */
package coldfusion.document.spi;

/**
 * Laying out or writing a document failed.
 */
public class DocumentExportException extends Exception {
    public DocumentExportException(Throwable cause) {
        super(cause);
    }
}
