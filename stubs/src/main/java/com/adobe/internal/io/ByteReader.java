package com.adobe.internal.io;

import java.io.IOException;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * A source of bytes that a PDF document is read from.
 */
public interface ByteReader {
    long length() throws IOException;

    /** All the bytes, for the PDF library the stand-in hands the work to. */
    byte[] readAll() throws IOException;

    void close() throws IOException;
}
