package com.adobe.internal.pdfm.io;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): a document kept in memory. */
public class BytesStore extends Store {
    private final byte[] bytes;

    public BytesStore(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
