/*
 * Collects a portlet's render output in memory instead of sending it, then packs it into a WSRP
 * MarkupResponse. The writer and the stream both write into one byte buffer. getMarkupResponse
 * flushes the writer and decodes the buffer with the response's character encoding, so only what
 * was written before that call ends up in the markup.
 */
package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.proxy.PortletServletOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;

import javax.portlet.CacheControl;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceURL;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import oasis.names.tc.wsrp.v1.types.MarkupContext;
import oasis.names.tc.wsrp.v1.types.MarkupResponse;

/**
 * The answer to a getMarkup: what the portlet writes (through the writer or the stream) is kept
 * and becomes the markup of the MarkupResponse, with the content type as its MIME type.
 * Portlet URLs and cache control are not offered.
 */
public class WSRPRenderResponse extends WSRPPortletResponse implements RenderResponse {
    private ByteArrayOutputStream markup = new ByteArrayOutputStream();
    private PrintWriter writer;
    private String title;

    public WSRPRenderResponse(HttpServletResponse httpResponse, WSRPPortletRequest request) {
        super(httpResponse, request);
        // text/html is the MIME type of the markup unless the portlet sets another content type.
        setContentType("text/html");
    }

    public PrintWriter getWriter() {
        if (writer == null) {
            // Made on first use; its charset is the character encoding at that moment and stays
            // fixed for this writer afterwards.
            writer = new PrintWriter(new OutputStreamWriter(markup, Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    public ServletOutputStream getOutputStream() {
        // Every call returns a new stream over the same buffer, so bytes from several streams and
        // the writer all land in one markup.
        return new PortletServletOutputStream(markup);
    }

    public OutputStream getPortletOutputStream() {
        return getOutputStream();
    }

    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    public void resetBuffer() {
        // Flushing first pushes text still held by the writer into the buffer so the reset drops
        // it too; otherwise it would appear after the reset.
        flushBuffer();
        markup.reset();
    }

    public void reset() {
        super.reset();
        resetBuffer();
    }

    public boolean isCommitted() {
        // Output never goes to the client here, so the response never counts as committed and
        // reset calls stay allowed.
        return false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNextPossiblePortletModes(Collection<PortletMode> modes) {
    }

    public PortletURL createRenderURL() {
        return null;
    }

    public PortletURL createActionURL() {
        return null;
    }

    public ResourceURL createResourceURL() {
        return null;
    }

    public CacheControl getCacheControl() {
        return null;
    }

    public MarkupResponse getMarkupResponse() throws UnsupportedEncodingException {
        flushBuffer();
        MarkupContext context = new MarkupContext();
        context.setMarkupString(markup.toString(getCharacterEncoding()));
        context.setMimeType(getContentType());
        MarkupResponse response = new MarkupResponse();
        response.setMarkupContext(context);
        return response;
    }
}
