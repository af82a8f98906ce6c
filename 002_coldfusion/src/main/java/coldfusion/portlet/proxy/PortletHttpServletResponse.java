package coldfusion.portlet.proxy;

import coldfusion.cfc.DummyHttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletResponse;
import javax.portlet.RenderResponse;
import javax.servlet.ServletOutputStream;

/**
 * This is a wrapper class for httpservletresponse. It routes calls to the
 * underlying portletresponse only if a render response
 */
public class PortletHttpServletResponse extends DummyHttpServletResponse {

	/**
	 * Every override forwards to portletResponse only when it is a RenderResponse. Otherwise it
	 * falls back to DummyHttpServletResponse.
	 */
	private PortletResponse portletResponse;

	private PortletServletOutputStream sos;

	private ByteArrayOutputStream bos;

	private PrintWriter pw;

	private Locale locale;

	private String charEncoding = "utf-8";

	/**
	 * If a render response, will actually send to the render response. Else, no
	 * ops.
	 * 
	 * @param resp
	 */
	public PortletHttpServletResponse(PortletResponse resp) {
		portletResponse = resp;
		if (portletResponse instanceof RenderResponse) {
			// do nothing
		}

		bos = new ByteArrayOutputStream();
		sos = new PortletServletOutputStream(bos);
		pw = new PrintWriter(sos, false);
	}

	@Override
	public void flushBuffer() {
		// This override declares no IOException, so a failed flush on the render response is only
		// printed.
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			try {
				r.flushBuffer();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			super.flushBuffer();
		}
	}

	@Override
	public int getBufferSize() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.getBufferSize();
		} else {
			return super.getBufferSize();
		}
	}

	@Override
	public String getCharacterEncoding() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.getCharacterEncoding();
		} else {
			return super.getCharacterEncoding();
		}
	}

	@Override
	public Locale getLocale() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.getLocale();
		} else {
			return super.getLocale();
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			// Each call wraps a fresh PortletServletOutputStream around the portlet output stream
			// rather than returning sos.
			return new PortletServletOutputStream(r.getPortletOutputStream());
		} else {
			return super.getOutputStream();
		}
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.getWriter();
		} else {
			return super.getWriter();
		}
	}

	@Override
	public boolean isCommitted() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.isCommitted();
		} else {
			return super.isCommitted();
		}
	}

	@Override
	public void reset() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			r.reset();
		} else {
			super.reset();
		}
	}

	@Override
	public void resetBuffer() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			r.resetBuffer();
		} else {
			super.resetBuffer();
		}
	}

	@Override
	public void setBufferSize(int size) {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			r.setBufferSize(size);
		} else {
			super.setBufferSize(size);
		}
	}

	@Override
	public void setContentType(String type) {
		// For non-render responses the content type is ignored.
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			r.setContentType(type);
		}
	}

	@Override
	public String getContentType() {
		if (portletResponse instanceof RenderResponse) {
			RenderResponse r = (RenderResponse) portletResponse;
			return r.getContentType();
		}
		// Non-render responses always report text/html, whatever was passed to setContentType.
		return "text/html";
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		// Only stored. getCharacterEncoding reports the render response's or the superclass's
		// encoding, not this field.
		charEncoding = encoding;
	}

}
