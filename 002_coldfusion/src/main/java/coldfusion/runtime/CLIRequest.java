/*
 * Wraps the console input given at construction as the request's servlet input stream; each call
 * to getInputStream returns a new wrapper over that same stream.
 */
package coldfusion.runtime;

import coldfusion.cfc.DummyHttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * The request of a template run from the shell (cfcli): no URL, form or headers; its body is the
 * console input.
 */
public class CLIRequest extends DummyHttpServletRequest {
    private final InputStream in;

    public CLIRequest(InputStream in) {
        super("");
        this.in = in;
    }

    public ServletInputStream getInputStream() {
        return new ServletInputStream() {
            private boolean finished;

            public int read() throws IOException {
                int b = in.read();
                // Follows the last read only: it turns true when read returns -1 and back to false
                // if a later read returns a byte.
                finished = b < 0;
                return b;
            }

            public boolean isFinished() {
                return finished;
            }

            public boolean isReady() {
                // Reads simply block on the console, and the read listener is ignored, so no
                // asynchronous callback ever fires.
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
    }
}
