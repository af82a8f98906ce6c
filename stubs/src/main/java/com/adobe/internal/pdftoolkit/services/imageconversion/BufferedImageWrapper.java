package com.adobe.internal.pdftoolkit.services.imageconversion;

import java.awt.image.BufferedImage;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an image decoded from a PDF image. */
public class BufferedImageWrapper {
    private BufferedImage image;

    public BufferedImageWrapper(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getBufferedImage() {
        return image;
    }

    public void close() {
        image = null;
    }
}
