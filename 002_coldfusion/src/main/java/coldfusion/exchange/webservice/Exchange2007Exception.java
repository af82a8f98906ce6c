/*
 * An exception for raw SOAP calls that keeps a step code and an HTTP status beside its message.
 */
package coldfusion.exchange.webservice;

/**
 * A failed raw SOAP call to Exchange 2007: the error code says which step failed (1 no response
 * code, 3 request failed, 4 HTTPS request failed, 5 SOAP fault), status is the HTTP status.
 */
public class Exchange2007Exception extends Exception {

    private final int code;
    private final int status;

    public Exchange2007Exception(int code, String message) {
        // When there is no HTTP status to report, status is set to -1, so callers should test for
        // -1 before using getStatus.
        this(code, -1, message);
    }

    public Exchange2007Exception(int code, int status, String message) {
        super(message);
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
