package org.apache.wsrp4j.commons.exception;

/** Stand-in for WSRP4J (not served by Maven Central): a producer failure with its error code. */
public class WSRPException extends Exception {
    private final int errorCode;

    public WSRPException(int errorCode, Throwable cause) {
        super("WSRP error " + errorCode + (cause == null ? "" : ": " + cause), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
