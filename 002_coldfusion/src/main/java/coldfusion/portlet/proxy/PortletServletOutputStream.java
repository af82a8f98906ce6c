/*
 * Adapts a plain OutputStream to ServletOutputStream by passing every write, flush and close
 * straight through. Servlet-style output therefore ends up in whatever stream was given.
 */
package coldfusion.portlet.proxy;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A servlet output stream that writes to another stream (a portlet response's or a buffer).
 */
public class PortletServletOutputStream extends ServletOutputStream {

	private OutputStream out;

	public PortletServletOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	public boolean isReady() {
		// Writes block and are always accepted, so the stream always reports ready and the write
		// listener is never called.
		return true;
	}

	public void setWriteListener(WriteListener listener) {
	}
}
