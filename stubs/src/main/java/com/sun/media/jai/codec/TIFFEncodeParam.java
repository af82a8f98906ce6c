package com.sun.media.jai.codec;

/** Stand-in for Java Advanced Imaging (JAI, not served by Maven Central): TIFF encoding parameters. */
public class TIFFEncodeParam {
    int compression;

    public void setCompression(int compression) {
        this.compression = compression;
    }
}
