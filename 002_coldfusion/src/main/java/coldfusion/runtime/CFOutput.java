/*
 * Collects page text in a StringBuilder and passes it to the wrapped Writer on flush, on close, or
 * when a write would overflow the buffer under autoFlush. Every write checks the closed flag
 * first, then the two counters through isOutputSuppressed. All print and println overloads route
 * through write. close flushes once, marks the writer closed and closes the wrapped Writer, and
 * any later write throws.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;
import javax.servlet.jsp.JspWriter;

/**
 * The page's output writer. It buffers what the page writes and hands it to the response writer
 * when the buffer is full (autoFlush) or flushed. It follows &lt;cfsetting enablecfoutputonly&gt;:
 * while that is on, text written outside &lt;cfoutput&gt; (output depth 0) is dropped. Both are
 * counters, so nested tags switch them on and off in pairs.
 */
public class CFOutput extends JspWriter {

    private final Writer out;
    private final StringBuilder buffer = new StringBuilder();
    private int outputDepth;
    private int outputOnly;
    private boolean closed;

    public CFOutput(Writer out, int bufferSize, boolean autoFlush) {
        super(bufferSize, autoFlush);
        this.out = out;
    }

    /** Entering (true) or leaving (false) a &lt;cfoutput&gt; block. */
    public void cfoutput(boolean on) {
        // Extra closing calls stop at 0, so unbalanced tags cannot make the depth negative.
        if (on) outputDepth++;
        else if (outputDepth > 0) outputDepth--;
    }

    /** &lt;cfsetting enablecfoutputonly="yes|no"&gt;. */
    public void enablecfoutputonly(boolean on) {
        if (on) outputOnly++;
        else if (outputOnly > 0) outputOnly--;
    }

    public boolean isOutputSuppressed() {
        // Example: two enablecfoutputonly(true) calls need two false calls to switch off. While
        // the count is above 0, text is kept only inside at least one cfoutput.
        return outputOnly > 0 && outputDepth == 0;
    }

    /** Drops the buffered output and resets the output-only state. */
    public void clearAll() {
        // Unlike clear and clearBuffer, this also resets both counters, so suppression is off
        // afterwards.
        buffer.setLength(0);
        outputDepth = 0;
        outputOnly = 0;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (closed) throw new IOException("Stream closed");
        if (isOutputSuppressed() || len == 0) return;
        // Example with bufferSize 8: 5 buffered chars plus 4 more exceed 8, so the 5 are flushed
        // and the 4 are buffered. 10 chars into an empty buffer are written straight to the
        // wrapped Writer.
        if (bufferSize != UNBOUNDED_BUFFER && buffer.length() + len > bufferSize) {
            // Without autoFlush, an overflowing write throws and nothing is buffered.
            if (!autoFlush) throw new IOException("JSP buffer overflow");
            flushBuffer();
            if (len >= bufferSize) {
                out.write(cbuf, off, len);
                return;
            }
        }
        buffer.append(cbuf, off, len);
    }

    public void write(String s, int off, int len) throws IOException {
        // Copies the whole string into an array, so off and len index into s as given.
        write(s.toCharArray(), off, len);
    }

    private void flushBuffer() throws IOException {
        if (buffer.length() > 0) {
            out.write(buffer.toString());
            buffer.setLength(0);
        }
    }

    public void newLine() throws IOException {
        write(System.lineSeparator());
    }

    public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    public void print(char c) throws IOException { write(String.valueOf(c)); }
    public void print(int i) throws IOException { write(String.valueOf(i)); }
    public void print(long l) throws IOException { write(String.valueOf(l)); }
    public void print(float f) throws IOException { write(String.valueOf(f)); }
    public void print(double d) throws IOException { write(String.valueOf(d)); }
    public void print(char[] s) throws IOException { write(s); }
    public void print(String s) throws IOException { write(String.valueOf(s)); }
    public void print(Object obj) throws IOException { write(String.valueOf(obj)); }
    public void println() throws IOException { newLine(); }
    public void println(boolean x) throws IOException { print(x); newLine(); }
    public void println(char x) throws IOException { print(x); newLine(); }
    public void println(int x) throws IOException { print(x); newLine(); }
    public void println(long x) throws IOException { print(x); newLine(); }
    public void println(float x) throws IOException { print(x); newLine(); }
    public void println(double x) throws IOException { print(x); newLine(); }
    public void println(char[] x) throws IOException { print(x); newLine(); }
    public void println(String x) throws IOException { print(x); newLine(); }
    public void println(Object x) throws IOException { print(x); newLine(); }

    public void clear() throws IOException {
        buffer.setLength(0);
    }

    public void clearBuffer() throws IOException {
        buffer.setLength(0);
    }

    public void flush() throws IOException {
        flushBuffer();
        // Flushes the wrapped Writer too, not only this buffer.
        out.flush();
    }

    public void close() throws IOException {
        // A second or later call does nothing.
        if (closed) return;
        flush();
        closed = true;
        out.close();
    }

    public int getRemaining() {
        // Example: bufferSize 8 with 5 chars held leaves 3; an unbounded buffer reports
        // Integer.MAX_VALUE.
        return bufferSize == UNBOUNDED_BUFFER ? Integer.MAX_VALUE : Math.max(0, bufferSize - buffer.length());
    }
}
