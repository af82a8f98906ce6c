package com.adobe.internal.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Writes to an open file from its start; close() cuts it to what was written and closes it.
 */
public class RandomAccessFileByteWriter implements ByteWriter {
    private final RandomAccessFile file;

    public RandomAccessFileByteWriter(RandomAccessFile file) {
        this.file = file;
    }

    public OutputStream getOutputStream() throws IOException {
        file.seek(0);
        return new OutputStream() {
            public void write(int b) throws IOException {
                file.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
            }
        };
    }

    public void close() throws IOException {
        file.setLength(file.getFilePointer());
        file.close();
    }
}
