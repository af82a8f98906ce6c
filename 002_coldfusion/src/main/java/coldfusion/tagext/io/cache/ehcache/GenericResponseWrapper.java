/*
 * Wraps a servlet response so that everything written to its body goes through a single
 * CachedBufferedOutputStream laid over the wrapped response's own output stream.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.runtime.CachedBufferedOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is held back (for caching the page) in a CachedBufferedOutputStream; a
 * page sent from the cache goes through it unbuffered.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {
    private CachedBufferedOutputStream stream;

    public GenericResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * The stream is made on the first call and reused after that, so every caller writes into the
     * same buffer.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null)
            stream = new CachedBufferedOutputStream(getResponse().getOutputStream());
        return stream;
    }
}
