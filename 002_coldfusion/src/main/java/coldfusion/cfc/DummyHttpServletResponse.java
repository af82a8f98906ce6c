/*
 * Collects what a page sends back during a request that has no client. Body bytes go to the given
 * stream, or to a private buffer that nothing reads. Status, headers, cookies, content type and
 * locale are kept in fields so they can be read back. Headers are stored under lower-cased names,
 * so lookups ignore case. Flushing pushes the writer's buffer and then the stream, and marks the
 * response committed.
 */
package coldfusion.cfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a DummyHttpServletRequest: what the page writes goes to the given stream
 * (or is dropped); status, headers and cookies are kept.
 */
public class DummyHttpServletResponse implements HttpServletResponse {
    /**
     * With the no-argument constructor this is a ByteArrayOutputStream that nothing else can
     * reach.
     */
    private final OutputStream out;
    /**
     * The writer and the stream may both be obtained, and they write to the same out. The writer
     * buffers its characters, so its text reaches out only when it is flushed.
     */
    private PrintWriter writer;
    private ServletOutputStream stream;
    private int status = SC_OK;
    private String contentType;
    private String characterEncoding = "UTF-8";
    private Locale locale = Locale.getDefault();
    /**
     * Keys are lower-cased with Locale.ENGLISH, and the LinkedHashMap keeps the order in which
     * names were first added.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private boolean committed;

    public DummyHttpServletResponse() {
        this(new ByteArrayOutputStream());
    }

    public DummyHttpServletResponse(OutputStream out) {
        this.out = out;
    }

    public List<Cookie> getCookies() {
        // Returns the live list itself, so changes made by the caller change the response's
        // cookies.
        return cookies;
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public boolean containsHeader(String name) {
        return headers.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    @SuppressWarnings("deprecation")
    public String encodeUrl(String url) {
        return url;
    }

    @SuppressWarnings("deprecation")
    public String encodeRedirectUrl(String url) {
        return url;
    }

    public void sendError(int sc, String msg) {
        // The message is ignored. Committed becomes true, but nothing blocks later writes or
        // header changes.
        status = sc;
        committed = true;
    }

    public void sendError(int sc) {
        sendError(sc, null);
    }

    public void sendRedirect(String location) {
        // Sets SC_FOUND (302), and the Location header replaces any earlier one.
        status = SC_FOUND;
        setHeader("Location", location);
        committed = true;
    }

    public void setDateHeader(String name, long date) {
        // The date is stored as its decimal millisecond count, for example 0 becomes "0", not as
        // an HTTP date string.
        setHeader(name, String.valueOf(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, String.valueOf(date));
    }

    public void setHeader(String name, String value) {
        // Removing the key first makes this a replace. addHeader("x-a","0") followed by
        // setHeader("X-A","1") leaves just ["1"] under "x-a".
        headers.remove(name.toLowerCase(Locale.ENGLISH));
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), k -> new ArrayList<String>()).add(value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setStatus(int sc) {
        status = sc;
    }

    @SuppressWarnings("deprecation")
    public void setStatus(int sc, String sm) {
        status = sc;
    }

    public int getStatus() {
        return status;
    }

    public String getHeader(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ENGLISH));
        // Returns the first value when a name has several.
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public Collection<String> getHeaders(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ENGLISH));
        // Returns a copy, so callers cannot change the stored values.
        return v == null ? new ArrayList<String>() : new ArrayList<String>(v);
    }

    public Collection<String> getHeaderNames() {
        // The names come back lower-cased, whatever case was used to set them.
        return new ArrayList<String>(headers.keySet());
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public String getContentType() {
        return contentType;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Created once and reused. Its writes go straight to out with no buffering.
        if (stream == null) {
            stream = new ServletOutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener l) {
                }
            };
        }
        return stream;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The encoding is fixed when the writer is first created, falling back to UTF-8 if it
            // is null. A later setCharacterEncoding does not change an existing writer.
            writer = new PrintWriter(new OutputStreamWriter(out, characterEncoding == null ? StandardCharsets.UTF_8
                    : java.nio.charset.Charset.forName(characterEncoding)));
        }
        return writer;
    }

    public void setCharacterEncoding(String charset) {
        characterEncoding = charset;
    }

    public void setContentLength(int len) {
    }

    public void setContentLengthLong(long len) {
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setBufferSize(int size) {
    }

    public int getBufferSize() {
        return 0;
    }

    public void flushBuffer() {
        // The writer is flushed before out, so its buffered text is written ahead of out's flush.
        if (writer != null) writer.flush();
        try {
            out.flush();
        } catch (IOException e) {
            // flushBuffer declares no IOException here, so the failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        committed = true;
    }

    /**
     * Does nothing: text already held in the writer's buffer is still written on the next flush.
     */
    public void resetBuffer() {
    }

    public boolean isCommitted() {
        return committed;
    }

    public void reset() {
        // Only the headers and the status are reset. Cookies, content type, encoding and the
        // committed flag stay as they are.
        headers.clear();
        status = SC_OK;
    }

    public void setLocale(Locale loc) {
        locale = loc;
    }

    public Locale getLocale() {
        return locale;
    }
}
