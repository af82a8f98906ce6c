package com.adobe.internal.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Reads from an open file, which close() closes.
 */
public class RandomAccessFileByteReader implements ByteReader {
    private final RandomAccessFile file;

    public RandomAccessFileByteReader(RandomAccessFile file) {
        this.file = file;
    }

    public long length() throws IOException {
        return file.length();
    }

    public byte[] readAll() throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(bytes);
        return bytes;
    }

    public void close() throws IOException {
        file.close();
    }
}
