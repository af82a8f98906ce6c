/*
 * Collects the strings a command servlet answers with and, once RdsServlet calls write, sends them
 * as one length-prefixed body; an error set before then replaces all collected strings.
 */
package coldfusion.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * The answer to an RDS request, in the form of the request body (RdsRequest): the count of
 * strings, then each string. An error is the count -1 and the error's message.
 */
public class RdsResponse {
    private final HttpServletResponse response;
    private final List<byte[]> meta = new ArrayList<>();
    private Throwable error;

    public RdsResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void addMetaData(String s) {
        addMetaData(s.getBytes(StandardCharsets.UTF_8));
    }

    public void addMetaData(byte[] b) {
        meta.add(b);
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /** Writes the strings, or the error, as the body of the HTTP response. */
    void write() throws IOException {
        List<byte[]> out = meta;
        if (error != null) {
            // An exception without a message falls back to its toString, so the error still
            // carries a text.
            String message = error.getMessage() != null ? error.getMessage() : error.toString();
            out = List.of(message.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For the strings "a" and "bc" the body is "2:1:a2:bc"; an error "No file" gives "-1:7:No
        // file".
        body.write(((error != null ? -1 : out.size()) + ":").getBytes(StandardCharsets.US_ASCII));
        for (byte[] b : out) {
            body.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            body.write(b);
        }
        // The whole body is built first, so its exact length can be set as Content-Length before
        // the stream is opened.
        response.setContentType("application/octet-stream");
        response.setContentLength(body.size());
        try (OutputStream os = response.getOutputStream()) {
            body.writeTo(os);
        }
    }
}
