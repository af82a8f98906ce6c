/*
 * Encodes images into files or output streams through ImageIO. JPEG and TIFF output goes through a
 * chosen writer, and metadata read from the source image is carried over. The file path runs
 * writeImage, then the RenderedImage overload, then writeImagetoStream, then either
 * writeJPegOrTiff or a plain ImageIO.write. The Image's isGrayScaleDone flag is shared state: it
 * switches TIFF output to plain ImageIO and is reset to null after use. When EXIF is copied, the
 * helper works on the finished file, so the output stream must be closed first.
 */
package coldfusion.image;

import coldfusion.log.CFLogs;
import coldfusion.util.IOUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.Node;

/**
 * All members are static; instances are created only to pass as the first argument of RB.getString
 * along with a message key.
 */
public class ImageWriter {

    /**
     * Picks a writer by class-name prefix and writes through an ImageOutputStream wrapped around
     * outputStream. The finally block closes outputStream itself, so the caller's stream is always
     * closed on return. Every failure, including the unsupported-format throw below, is caught by
     * the outer catch and rewrapped with the CheckDestinationFile message.
     */
    private static void writeJPegOrTiff(RenderedImage im, float quality, OutputStream outputStream,
            IIOMetadata imageMetadata, String format, Boolean isGrayScaleDone) {
        ImageWriteParam iwparam = null;
        javax.imageio.ImageWriter writer = null;
        ImageOutputStream ios = null;
        try {
            if (format.equals("jpg")) {
                // Find the writers for JPEG images
                Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
                //Get the Sun writer
                while (writers.hasNext()) {
                    // If no writer class matches the prefix, the loop leaves the last writer
                    // found; if there is none at all, writer stays null and the write later fails
                    // with ErrorCreatingDestinationFile.
                    writer = writers.next();
                    if (writer.getClass().getName().startsWith("com.sun.imageio")) {
                        break;
                    }
                }
                // This writer supports the JPEGImageWriteParam contract: so configure it so.
                iwparam = new JPEGImageWriteParam(Locale.getDefault());
                // Set the compression quality
                iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // ImageWriteParam accepts only values from 0 to 1 and throws
                // IllegalArgumentException otherwise; that exception ends up wrapped by the outer
                // catch.
                iwparam.setCompressionQuality(quality);
                ((JPEGImageWriteParam) iwparam).setOptimizeHuffmanTables(true);
            } else if (format.equals("tiff")) {
                Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
                //Get the Sun writer
                while (writers.hasNext()) {
                    writer = writers.next();
                    if (writer.getClass().getName().startsWith("com.sun.media.imageioimpl")) {
                        break;
                    }
                }

                // TIFF gets a default param, so the quality argument has no effect on TIFF output.
                iwparam = new ImageWriteParam(Locale.getDefault());
            } else {
                throw new ImageWritingException(new Exception(), RB.getString(new ImageWriter(),
                        "FormatNotSupportedForMetadata"));
            }

            // JPEG always takes the configured-writer branch; TIFF takes it unless isGrayScaleDone
            // is Boolean.TRUE, and a null flag counts as false.
            if ((!(format.equals("tiff") || format.equals("tif"))) || (isGrayScaleDone == null || !isGrayScaleDone)) {
                ios = ImageIO.createImageOutputStream(outputStream);
                if (ios != null && writer != null) {

                    writer.setOutput(ios);
                    try {
                        // Only per-image metadata from the source is attached; stream metadata is
                        // passed as null.
                        writer.write(null, new IIOImage(im, null, imageMetadata), iwparam);

                    } catch (IIOException e) {
                        /**
                         * If the configured writer fails (for example on images whose color
                         * model it cannot handle), fall back to ImageIO's default writer
                         * for the format.
                         */
                        try {
                            // The fallback writes to the raw outputStream, not to ios;
                            // ImageIO.write returns false when it has no writer for the name.
                            if (!ImageIO.write(im, format, outputStream)) {
                                throw new ImageWritingException(e, RB.getString(new ImageWriter(),
                                        "ErrorCreatingDestinationFile"));
                            }
                        } catch (IOException x) {
                            throw new ImageWritingException(x, RB.getString(new ImageWriter(),
                                    "ErrorCreatingDestinationFile"));
                        }
                    }
                    // Flushing pushes buffered bytes into outputStream before the finally block
                    // closes it.
                    ios.flush();
                    writer.dispose();
                } else {
                    throw new ImageWritingException(null, RB.getString(new ImageWriter(),
                            "ErrorCreatingDestinationFile"));
                }
            } else {
                try {
                    // For grayscale TIFF, this call passes neither the metadata nor the write
                    // param.
                    ImageIO.write(im, format, outputStream);
                } catch (IOException x) {
                    throw new ImageWritingException(x, RB.getString(new ImageWriter(),
                            "ErrorCreatingDestinationFile"));
                }
            }
        } catch (Exception e) {
            throw new ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
        } finally {
            // The image stream is closed before the underlying stream, and each close ignores its
            // own failure so that one failure does not skip the other.
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (Exception e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write the image into the destination file with the specified props.
     * 
     * @param img   Image The source and props
     * @param formatName the target format
     * @param destination  the destination path
     * @param quality  the quality setting (for jpeg and tiff mainly)
     * @param srcFormat the format of the source image
     */
    public static void writeImage(Image img, String formatName, String destination, float quality, String srcFormat)
            throws ImageWritingException {
        // The current rendered state of the Image is written, while metadata still comes from the
        // Image's source.
        RenderedImage im = img.getCurrentImage();
        writeImage(im, img, formatName, destination, quality, srcFormat);

    }

    /**
     * Load and return the metadata of the Image
     * 
     * @param img
     * @param extFormat
     * @return
     * @throws IOException 
     */
    private static IIOMetadata getImageMetadata(Image img, String extFormat) throws IOException {
        // Returns the first image's metadata, or null if there is no reader, the stream cannot be
        // wrapped, or any step throws. For JPEG the loop stops at the Sun reader; for other
        // formats it keeps the last reader listed.
        javax.imageio.ImageReader reader = null;
        ImageInputStream imageInput = null;
        IIOMetadata imageMetadata = null;
        InputStream inputStream = null;
        try {
            //Get all Image Readers for this format
            Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName(extFormat);

            //For jpg stop at Sun's implementation, otherwise the last reader is used
            while (readers.hasNext()) {
                reader = readers.next();
                if (extFormat.equals("jpg") && reader.getClass().getName().startsWith("com.sun.imageio")) {
                    break;
                }

            }
            if (reader == null) {
                return null;
            }

            //Prepare Input stream and source it to reader
            inputStream = img.getInputStreamFromSource(null);
            //Wrap the InputStream in an ImageInputStream for the reader
            imageInput = ImageIO.createImageInputStream(inputStream);
            if (imageInput == null) {
                return null;

            }
            reader.setInput(imageInput);

            imageMetadata = reader.getImageMetadata(0);
            // Round-trip the metadata through the standard format
            String format = "javax_imageio_1.0";
            // getAsTree throws IllegalArgumentException when the plugin lacks the standard
            // metadata format, and the catch below then turns the result into null.
            Node tree = imageMetadata.getAsTree(format);
            imageMetadata.setFromTree(format, tree);
        } catch (Exception e) {
            imageMetadata = null;
        } finally {
            // Disposal and both closes are guarded separately so one failure is only logged and
            // does not block the remaining cleanup.
            try {
                if (reader != null) {
                    reader.dispose();
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e.getMessage());
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e.getMessage());
            }
            try {
                if (imageInput != null) {
                    imageInput.close();
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e.getMessage());
            }
        }
        return imageMetadata;
    }

    /**
     * 
     * @param im RenderedImage
     * @param img  Image object (contains various props for writing)
     * @param formatName String
     * @param destination String
     * @param quality float
     * @param srcFormat String
     * @throws ImageWritingException
     */
    public static void writeImage(RenderedImage im, Image img, String formatName, String destination, float quality,
            String srcFormat) throws ImageWritingException {
        // The target format is checked before the destination is opened, so an unknown name leaves
        // the destination untouched; this exception is thrown outside the wrapping try.
        if (!ImageIO.getImageWritersByFormatName(formatName).hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(formatName);
        }
        if (srcFormat == null) {
            // A missing source format is taken to match the target; for example, a "jpg" target
            // then reads JPEG metadata from the source.
            srcFormat = formatName;
        }
        File out = VFSFileFactory.getFileObject(destination);
        OutputStream os = null;
        try {
            IIOMetadata imageMetadata = null;
            boolean isExifSupportedSrcFormat = false;
            //Get image metadata
            if (srcFormat.equals("jpeg") || srcFormat.equals("jpg")) {
                isExifSupportedSrcFormat = true;
                // "jpeg" and "jpg" sources are both read with the "jpg" name, which selects the
                // Sun reader.
                imageMetadata = getImageMetadata(img, "jpg");
            } else if (srcFormat.equals("tiff") || srcFormat.equals("tif")) {
                isExifSupportedSrcFormat = true;
                imageMetadata = getImageMetadata(img, "tiff");
            }

            TiffOutputSet outputSet = null;
            // Example: a "tif" source written as "png" has its metadata read, but no EXIF set is
            // built, and the generic ImageIO.write path ignores the metadata.
            if (isExifSupportedSrcFormat && isExifFormat(formatName)) {
                outputSet = ExifMetaDataHelper.getOutputSet(img);
            }
            os = VFSFileFactory.getOutputStream(out);

            // The TIFF grayscale flag is read from the Image here and consumed by this single
            // write.
            writeImagetoStream(formatName, im, img, quality, os, imageMetadata, img.isGrayScaleDone);
            img.isGrayScaleDone = null;

            if (outputSet != null) {
                // The file must be complete and closed before the EXIF helper rewrites it at the
                // same path.
                IOUtils.closeSilently(os);
                ExifMetaDataHelper.copyExifMetadata(outputSet, out, formatName);
            }
        } catch (Exception e) {
            // Errors inside the try, including those already wrapped by writeJPegOrTiff, are
            // wrapped once more with the CheckDestinationFile message.
            throw new ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
        } finally {
            IOUtils.closeSilently(os);
        }
    }

    /**
     * checks if input formatName is jpeg or tiff
     * @param formatName
     * @return
     */
    private static boolean isExifFormat(String formatName) {
        // The comparison is case-sensitive, so "JPG" returns false.
        if (formatName.equals("jpeg") || formatName.equals("jpg") || formatName.equals("tiff")
                || formatName.equals("tif")) {
            return true;
        }
        return false;
    }

    /**
     * Writes the given image into an outputstream in the given format name.
     * 
     * @param formatName
     * @param img
     * @param os
     * @throws IOException
     */
    public static void writeImagetoStream(String formatName, Image img, float quality, OutputStream os)
            throws IOException {
        // Unlike the other overload, this one reads source metadata itself and resets the
        // grayscale flag only on the TIFF branch.
        if (img == null) {
            throw new ImageWritingException(new java.lang.NullPointerException(), RB.getString(new ImageWriter(),
                    "NullSourceWhileWriting"));
        }
        RenderedImage im = img.getCurrentImage();
        if (im == null) {
            throw new ImageWritingException(new java.lang.NullPointerException(), RB.getString(new ImageWriter(),
                    "NullSourceWhileWriting"));
        }

        if (formatName.equals("jpeg") || formatName.equals("jpg")) {
            IIOMetadata imageMetadata = getImageMetadata(img, "jpg");
            writeJPegOrTiff(im, quality, os, imageMetadata, "jpg", null);
        } else if (formatName.equals("tiff") || formatName.equals("tif")) {
            IIOMetadata imageMetadata = getImageMetadata(img, "tiff");
            writeJPegOrTiff(im, quality, os, imageMetadata, "tiff", img.isGrayScaleDone);
            img.isGrayScaleDone = null;
        } else if (formatName.equals("gif") || formatName.equals("png")) {
            //gif and png images are expected to be BufferedImages
            BufferedImage bim = (BufferedImage) im;
            if (bim.getTransparency() != BufferedImage.OPAQUE) {
                // Non-opaque images are flattened in place before encoding, so GIF and PNG output
                // from this overload carries no transparency.
                setTransparencyInImage(bim);
            }
            ImageIO.write(bim, formatName, os);
        } else {
            ImageIO.write(im, formatName, os);
        }
    }

    /**
     * Writes the given image and the source image data into an outputstream in the given format name.
     * 
     * @param formatName
     * @param im
     * @param img
     * @param os
     * @throws IOException 
     */
    public static void writeImagetoStream(String formatName, RenderedImage im, Image img, float quality, OutputStream os,
            IIOMetadata imageMetadata, Boolean isGrayScaleDone) throws IOException {

        if (im == null) {
            throw new ImageWritingException(new java.lang.NullPointerException(), RB.getString(new ImageWriter(),
                    "NullSourceWhileWriting"));
        }

        // The caller supplies the metadata and resets the grayscale flag; this overload changes no
        // state on img.
        if (formatName.equals("jpeg") || formatName.equals("jpg")) {
            writeJPegOrTiff(im, quality, os, imageMetadata, "jpg", null);
        } else if (formatName.equals("tiff") || formatName.equals("tif")) {
            writeJPegOrTiff(im, quality, os, imageMetadata, "tiff", isGrayScaleDone);
        } else if (formatName.equals("gif")) {

            // Here only GIF is flattened; PNG falls through to the generic write with its alpha
            // kept.
            BufferedImage bim = (BufferedImage) im;
            if (bim.getTransparency() != BufferedImage.OPAQUE) {
                setTransparencyInImage(bim);
            }
            ImageIO.write(bim, formatName, os);
        } else {
            ImageIO.write(im, formatName, os);
        }
    }

    /**Replaces every pixel that is not fully opaque with opaque white.
     * 
     * @param scaledBI The image
     */
    private static void setTransparencyInImage(BufferedImage scaledBI) {
        // The image is changed in place, with one getRGB call per pixel, walking column by column.
        int rgb;
        int alpha;
        for (int x = 0; x < scaledBI.getWidth(); x++) {
            for (int y = 0; y < scaledBI.getHeight(); y++) {
                rgb = scaledBI.getRGB(x, y);
                // Alpha is the top byte of the ARGB int; for example, 0x80FF0000 gives 128, so
                // that pixel becomes 0xFFFFFFFF.
                alpha = (rgb >> 24) & 0xff;
                if (alpha != 255) {
                    scaledBI.setRGB(x, y, 0xffffffff);
                }
            }
        }
    }

    public static String getWritableFormats() {

        // ImageIO lists names in mixed case; sorting followed by upper-casing removes case
        // duplicates.
        String[] writeFormats = ImageIO.getWriterFormatNames();
        Arrays.sort(writeFormats);
        String temp = "";

        for (int i = 0; i < writeFormats.length; ++i) {
            // Duplicates are detected by substring search on the accumulated string. For example,
            // {"png","PNG","jpg"} sorts to PNG, jpg, png and yields "PNG,JPG".
            if (temp.indexOf(writeFormats[i].toUpperCase()) == -1) {
                temp = temp + writeFormats[i].toUpperCase() + ",";
            }
        }
        // Trims the trailing comma; an empty writer list leaves temp empty, and substring then
        // throws StringIndexOutOfBoundsException.
        return temp.substring(0, temp.length() - 1);
    }

    public static String getWritableFormatsForOSX() {
        // A fixed list is returned without querying ImageIO.
        return "BMP,JPEG,PNG,PNM";
    }

    /**
     * The cause goes to the superclass, while the localized text is kept separately in mesg.
     */
    public static class ImageWritingException extends ImageException {
        private static final long serialVersionUID = 1L;

        public String mesg;

        public ImageWritingException(Throwable e, String message) {
            super(e);
            mesg = message;
        }
    }
}
