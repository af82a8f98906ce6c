/*
 * Replaces the request seen by later filters with a wrapper whose body comes from a byte array
 * read once from the FusionContext. Every getInputStream or getReader call starts a fresh stream
 * at the first byte, so several readers each see the whole body.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Lets the body of a PUT or POST request be read more than once (by the page scopes and by the
 * REST method's parameters): the body is read once, and the request of the rest of the chain
 * hands out a new stream over it each time.
 */
public class RestWrapRequestFilter extends FusionFilter {

    public RestWrapRequestFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        final byte[] body = context.getRequestContent();
        HttpServletRequest wrapped = new HttpServletRequestWrapper(context.request) {
            public ServletInputStream getInputStream() {
                // A null body reads as empty, so the stream ends at once instead of failing.
                final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
                return new ServletInputStream() {
                    public int read() {
                        return in.read();
                    }

                    public int read(byte[] b, int off, int len) {
                        return in.read(b, off, len);
                    }

                    public boolean isFinished() {
                        // The stream is finished once every byte of it has been read; reads never
                        // block.
                        return in.available() == 0;
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setReadListener(ReadListener listener) {
                        // Non-blocking reads with a listener are not offered; registering one
                        // always throws.
                        throw new IllegalStateException();
                    }
                };
            }

            public BufferedReader getReader() throws UnsupportedEncodingException {
                // Without a declared charset, the body is decoded as ISO-8859-1.
                String charset = getCharacterEncoding() == null ? "ISO-8859-1" : getCharacterEncoding();
                return new BufferedReader(new InputStreamReader(getInputStream(), charset));
            }
        };
        // The wrapped request must be installed before next.invoke, so that every later filter and
        // the page read the buffered body.
        context.setServletObjects(context.servlet, wrapped, context.getResponse());
        next.invoke(context);
    }
}
