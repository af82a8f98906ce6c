/*
 * Collects response SOAP headers for one thread through a ThreadLocal, so code running on the same
 * thread reaches them through getInstance without passing them along. Headers are kept in the
 * order they are added. destroy must run after the response is written: threads are reused, and
 * without it the next request on the same thread would find the old headers.
 */
package coldfusion.xml.rpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The SOAP headers that the CFC serving the current request adds to its response, kept per
 * thread until the response envelope is written.
 */
public class ResponseHeaders {

    /**
     * initialValue creates an instance the first time a thread asks, so getInstance never returns
     * null.
     */
    private static final ThreadLocal<ResponseHeaders> CURRENT = new ThreadLocal<ResponseHeaders>() {
        protected ResponseHeaders initialValue() {
            return new ResponseHeaders();
        }
    };

    private final List<ResponseHeader> headers = new ArrayList<ResponseHeader>();

    public static ResponseHeaders getInstance() {
        return CURRENT.get();
    }

    public void addResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) {
        headers.add(new ResponseHeader(headerNamespace, headerName, headerValue, mustUnderstand));
    }

    public List<ResponseHeader> getResponseHeaders() {
        // Returns the live list, not a copy; changes through it affect the headers that will be
        // written.
        return headers;
    }

    /** Drops the headers of the thread once they are written. */
    public void destroy() {
        headers.clear();
        // After remove, the next getInstance on this thread gets a new empty instance.
        CURRENT.remove();
    }
}
