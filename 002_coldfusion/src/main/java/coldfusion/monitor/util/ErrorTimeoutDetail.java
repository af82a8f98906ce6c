/*
 * A mutable record filled field by field through its setters; each field stays null or zero until
 * set, and nothing here checks which were set.
 */
package coldfusion.monitor.util;

import java.util.List;

/**
 * One error or timeout of a page: when it happened, its message (errors only) and its stack, as
 * CFML frames and as Java frames.
 */
public class ErrorTimeoutDetail {
    private long errorAt;
    private String error;
    private String[] javaStackTrace;
    private List cfStackTrace;

    /** Stamps the current time. */
    public void setErrorAt() {
        // Milliseconds since the epoch at the moment of this call, not at construction.
        errorAt = System.currentTimeMillis();
    }

    public long getErrorAt() {
        return errorAt;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this record.
     */
    public String[] getJavaStackTrace() {
        return javaStackTrace;
    }

    public void setJavaStackTrace(String[] javaStackTrace) {
        this.javaStackTrace = javaStackTrace;
    }

    public List getCfStackTrace() {
        return cfStackTrace;
    }

    public void setCfStackTrace(List cfStackTrace) {
        this.cfStackTrace = cfStackTrace;
    }
}
