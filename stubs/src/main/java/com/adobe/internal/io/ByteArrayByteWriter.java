package com.adobe.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Collects the bytes in memory.
 */
public class ByteArrayByteWriter implements ByteWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return out;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void close() {
    }
}
