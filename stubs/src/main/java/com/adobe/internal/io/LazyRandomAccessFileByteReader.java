package com.adobe.internal.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Reads a file, opening it only when the bytes are needed.
 */
public class LazyRandomAccessFileByteReader implements ByteReader {
    private final File file;

    public LazyRandomAccessFileByteReader(File file) {
        this.file = file;
    }

    public long length() {
        return file.length();
    }

    public byte[] readAll() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public void close() {
    }
}
