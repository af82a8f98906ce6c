package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/** Stand-in for the JPEG codec of old JDKs (com.sun.image.codec.jpeg, gone since Java 7): writes JPEG with ImageIO. */
public class JPEGImageEncoder {
    private final OutputStream out;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        // The image is ignored here, while the JDK codec took the default colour layout from it.
        return new JPEGEncodeParam();
    }

    /** The density is not written; ImageIO's default JFIF header is used. */
    public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
        BufferedImage rgb = image;
        if (image.getColorModel().hasAlpha()) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        }
        ImageIO.write(rgb, "jpg", out);
    }
}
