package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/** Stand-in for the JPEG codec of old JDKs (com.sun.image.codec.jpeg, gone since Java 7): makes JPEG encoders. */
public class JPEGCodec {
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
