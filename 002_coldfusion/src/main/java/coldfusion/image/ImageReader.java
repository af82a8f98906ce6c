/*
 * Reports which image formats can be read. It also defines the exception raised for a format that
 * can't be handled. The general list comes from the installed ImageIO readers, while the macOS
 * list is fixed.
 */
package coldfusion.image;

import java.util.Arrays;

import javax.imageio.ImageIO;

/** The image formats the server can read, and the error for a format it can't handle. */
public class ImageReader {

    public static String getReadableFormats() {
        String[] formats = ImageIO.getReaderFormatNames();
        Arrays.sort(formats);
        StringBuilder list = new StringBuilder();
        for (String format : formats) {
            String name = format.toUpperCase();
            // Reader names differ only by case (for example "jpeg" and "JPEG"), so each name is
            // uppercased and added once; the sorted input keeps the list in order.
            if (!("," + list + ",").contains("," + name + ","))
                list.append(list.length() == 0 ? "" : ",").append(name);
        }
        return list.toString();
    }

    public static String getReadableFormatsForOSX() {
        // Fixed list, not queried from ImageIO.
        return "BMP,GIF,JPEG,PNG,PNM";
    }

    public static class UnsupportedImageFormatException extends ImageException {
        private static final long serialVersionUID = 1L;

        /**
         * The format name that was requested, as passed to the constructor.
         */
        public String format;

        public UnsupportedImageFormatException(String format) {
            this.format = format;
        }
    }
}
