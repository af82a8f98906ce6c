package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** Stand-in for Java Advanced Imaging (JAI, not served by Maven Central): runs the encode operation with ImageIO (TIFF, PNG, BMP, GIF, JPEG). */
public class JAI {
    /**
     * Returns null and refuses other operations, unlike JAI, whose create returns a RenderedOp.
     */
    public static Object create(String operation, RenderedImage image, OutputStream out, String format, Object params) {
        if (!"encode".equalsIgnoreCase(operation))
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        try {
            if (!ImageIO.write(image, format, out))
                throw new IllegalArgumentException("Unsupported format: " + format);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }
}
