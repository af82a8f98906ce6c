package com.adobe.internal.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Reads the whole stream on first use and closes it.
 */
public class InputStreamByteReader implements ByteReader {
    private InputStream in;
    private byte[] bytes;

    public InputStreamByteReader(InputStream in) {
        this.in = in;
    }

    public synchronized byte[] readAll() throws IOException {
        if (bytes == null) {
            try (InputStream stream = in) {
                bytes = stream.readAllBytes();
            }
            in = null;
        }
        return bytes;
    }

    public long length() throws IOException {
        return readAll().length;
    }

    public void close() throws IOException {
        if (in != null)
            in.close();
    }
}
