package com.adobe.internal.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * A sink that a PDF document is saved to.
 */
public interface ByteWriter {
    /** Where the PDF library the stand-in hands the work to writes the bytes. */
    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
