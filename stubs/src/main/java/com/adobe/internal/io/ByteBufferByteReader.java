package com.adobe.internal.io;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Reads from bytes in memory.
 */
public class ByteBufferByteReader implements ByteReader {
    private final byte[] bytes;

    public ByteBufferByteReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readAll() {
        return bytes;
    }

    public long length() {
        return bytes.length;
    }

    public void close() {
    }
}
