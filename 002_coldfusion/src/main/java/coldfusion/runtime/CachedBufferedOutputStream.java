/*
 * Collects every write in an in-memory buffer so the caller can read it back with getBytes, and
 * passes it to the target stream only when flush is called; writeThrough goes to the target at
 * once.
 */
package coldfusion.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A response stream that keeps what is written (to be cached) until it is flushed on; writeThrough
 * sends bytes to the client directly, past the buffer.
 */
public class CachedBufferedOutputStream extends ServletOutputStream {
    private final OutputStream target;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public CachedBufferedOutputStream(OutputStream target) {
        this.target = target;
    }

    public void write(int b) {
        buffer.write(b);
    }

    /**
     * The buffer has no size limit; it grows until flush empties it.
     */
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    /** What was written so far. */
    public byte[] getBytes() {
        // Returns a copy, so later writes or a flush leave an array already handed out unchanged.
        return buffer.toByteArray();
    }

    public void writeThrough(byte[] data) throws IOException {
        // Bytes sent here reach the target ahead of any still buffered, so mixing the two changes
        // their order in the output.
        target.write(data);
    }

    /** Sends the kept bytes to the client. */
    public void flush() throws IOException {
        buffer.writeTo(target);
        // Reached only after writeTo succeeds: if the target throws, the kept bytes stay buffered
        // and a later flush sends them again.
        buffer.reset();
        target.flush();
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener listener) {
    }
}
