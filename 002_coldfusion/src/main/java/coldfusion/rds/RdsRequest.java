/*
 * Parses the RDS body once, in the constructor, into byte strings. The last two are taken off as
 * user name and password, so the rest are arguments indexed from 0, readable as text or raw bytes.
 */
package coldfusion.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * An RDS request: the command (request parameter "command") and the strings of the request body,
 * written as their count, then each string as its length in bytes and its UTF-8 bytes, each
 * number followed by ':'. The last two strings are the user name and the RDS password; the ones
 * before them are the command's arguments.
 */
public class RdsRequest {
    private final HttpServletRequest request;
    private final List<byte[]> meta = new ArrayList<>();
    private final String user;
    private final String password;

    public RdsRequest(HttpServletRequest request) throws IOException {
        this.request = request;
        try (InputStream in = request.getInputStream()) {
            int count = readNumber(in);
            for (int i = 0; i < count; i++) {
                int length = readNumber(in);
                byte[] b = in.readNBytes(length);
                if (b.length < length)
                    throw new IOException("The RDS request ends inside a string.");
                meta.add(b);
            }
        }
        // One string is taken as the password alone, with no user; for ["C:/a", "READ", "bob",
        // "pw"] the user is "bob", the password "pw" and the arguments are ["C:/a", "READ"].
        password = meta.size() > 0 ? getMetaString(meta.size() - 1) : null;
        user = meta.size() > 1 ? getMetaString(meta.size() - 2) : null;
        // Removing the last two (or fewer) strings must come after reading user and password,
        // since both are read by index from the end.
        meta.subList(Math.max(0, meta.size() - 2), meta.size()).clear();
    }

    private static int readNumber(InputStream in) throws IOException {
        ByteArrayOutputStream digits = new ByteArrayOutputStream();
        // A read of -1 at the end of the stream fails the digit check, so a body cut off before a
        // ':' is rejected.
        for (int c = in.read(); c != ':'; c = in.read()) {
            // At most ten digits are taken; an empty number, or one above Integer.MAX_VALUE, makes
            // parseInt throw NumberFormatException.
            if (c < '0' || c > '9' || digits.size() > 9)
                throw new IOException("The RDS request is not well formed.");
            digits.write(c);
        }
        return Integer.parseInt(digits.toString("US-ASCII"));
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public int getMetaCount() {
        return meta.size();
    }

    /** The argument at index, or null when the request has fewer. */
    public String getMetaString(int index) {
        byte[] b = getMetaBytes(index);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public byte[] getMetaBytes(int index) {
        return index < meta.size() ? meta.get(index) : null;
    }

    public String getUserName() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
