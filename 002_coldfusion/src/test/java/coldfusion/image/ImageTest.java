/*
 * Registers a RuntimeServiceImpl once for the class, then tests CaptchaMaker, reading and writing
 * a JPEG that keeps its EXIF data, and the pixel rules of Image drawing and transforms. Files go
 * in the temporary directory JUnit gives each test. The drawing test traces one blue pixel through
 * each translate, flip, border and crop to the coordinates it asserts.
 */
package coldfusion.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Images: a captcha made and written, a photo read, resized and written with its EXIF data kept,
 * and the drawing and transform rules of the Image* functions.
 */
class ImageTest {

    @TempDir
    Path dir;

    /**
     * Runs once before all tests. ServiceFactory keeps the runtime service for every test in the
     * class.
     */
    @BeforeAll
    static void runtime() throws Exception {
        RuntimeServiceImpl rt = new RuntimeServiceImpl(new File("src/main/webapp/WEB-INF/cfroot/lib/neo-runtime.xml"),
                "src/main/webapp/WEB-INF/cfroot", null, "");
        rt.load();
        ServiceFactory.setRuntimeService(rt);
    }

    @Test
    void captchaIsDrawnAndWritten() throws Exception {
        BufferedImage captcha = new CaptchaMaker(200, 60, "AB12", 24, "").createCaptcha(2);
        assertEquals(200, captcha.getWidth());
        assertEquals(60, captcha.getHeight());
        File png = dir.resolve("captcha.png").toFile();
        // With false as the third argument, the second write to the same path throws
        // FileOverwriteException.
        new Image(captcha).write(png.getPath(), 0.75f, false, null);
        assertEquals(200, ImageIO.read(png).getWidth());
        assertThrows(Image.FileOverwriteException.class,
                () -> new Image(captcha).write(png.getPath(), 0.75f, false, null));
        // 4 letters at font size 24 need round(1.5 * 4 * 24 * 0.72) = 104 pixels
        assertThrows(CaptchaMaker.InvalidCaptchaArgumentException.class, () -> new CaptchaMaker(100, 60, "AB12", 24, ""));
        // Text made of a single space is refused like text that is too wide.
        assertThrows(CaptchaMaker.InvalidCaptchaArgumentException.class, () -> new CaptchaMaker(200, 60, " ", 24, ""));
    }

    @Test
    void captchaDrawsALetterNoFontHas() {
        // U+0378 is unassigned, so no font displays it
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new CaptchaMaker(200, 60, "A\u0378", 24, "").createCaptcha(0));
    }

    @Test
    void resizedPhotoKeepsExif() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A blank 80 by 40 JPEG is the base the EXIF data is added to.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        TiffOutputSet exif = new TiffOutputSet();
        // An ASCII EXIF value ends with a NUL, which the count includes.
        byte[] artist = "H7\0".getBytes("US-ASCII");
        exif.getOrCreateRootDirectory().add(new TiffOutputField(TiffConstants.EXIF_TAG_ARTIST, TiffConstants.FIELD_TYPE_ASCII, artist.length, artist));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The EXIF block is added without re-encoding the image.
        new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), photo, exif);
        Path source = Files.write(dir.resolve("photo.jpg"), photo.toByteArray());

        Image img = new Image(source.toString(), null);
        // 50% turns 80 by 40 into 40 by 20, and the 90-degree turn below gives the 20 by 40
        // checked after writing.
        img.resize("50%", "", Image.HIGHESTQUALITY);
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, 90, "bicubic");
        File out = dir.resolve("small.jpg").toFile();
        img.write(out.getPath(), 0.9f, false, null);

        BufferedImage written = ImageIO.read(out);
        assertEquals(20, written.getWidth());
        assertEquals(40, written.getHeight());
        JpegImageMetadata meta = (JpegImageMetadata) Sanselan.getMetadata(out);
        assertNotNull(meta.findEXIFValue(TiffConstants.EXIF_TAG_ARTIST));
        assertTrue(meta.findEXIFValue(TiffConstants.EXIF_TAG_ARTIST).getValueDescription().contains("H7"));
        // getExifTag finds the tag by its lower-case name and returns just H7.
        assertEquals("H7", new Image(out.getPath(), null).getExifTag("artist", null));
        // An unknown format name, xyz, throws UnsupportedImageFormatException.
        assertThrows(ImageReader.UnsupportedImageFormatException.class,
                () -> ImageWriter.writeImage(img, "xyz", dir.resolve("a.xyz").toString(), 1, "jpg"));
    }

    @Test
    void drawingAndTransformRules() throws Exception {
        // The canvas is 10 wide and 6 high, filled red.
        Image img = new Image("", 10, 6, "rgb", "red");
        img.setColor("blue");
        // The filled rectangle 3 wide from x 2 covers x 2 to 4, so (4, 3) is blue and (5, 3) stays
        // red.
        img.drawRect(2, 2, 3, 2, true);
        assertEquals(0xFF0000FF, img.getCurrentImage().getRGB(4, 3));
        assertEquals(0xFFFF0000, img.getCurrentImage().getRGB(5, 3));
        img.translateAxis(1, 0); // moves what is drawn afterwards
        img.drawPoint(0, 0);
        // The point drawn at (0, 0) lands at (1, 0) after the shift.
        assertEquals(0xFF0000FF, img.getCurrentImage().getRGB(1, 0));
        img.flip("horizontal"); // (1, 0) to (8, 0)
        img.flip("90"); // clockwise, (x, y) to (5 - y, x) on a 6 by 10 canvas
        assertEquals(6, img.getWidth());
        // (8, 0) maps to (5 - 0, 8), which is (5, 8).
        assertEquals(0xFF0000FF, img.getCurrentImage().getRGB(5, 8));
        img.addBorder(1, "copy", null); // the border repeats the edge pixel
        // The canvas grows to 8 by 12 and the blue pixel moves to (6, 9). The border pixel at (7,
        // 9) beside it copies it.
        assertEquals(0xFF0000FF, img.getCurrentImage().getRGB(7, 9));
        img.crop(6, 9, 50, 50); // cut at the picture's edge
        // From (6, 9) on an 8 by 12 picture only 2 by 3 remain, whatever size is asked for.
        assertEquals(2, img.getWidth());
        assertEquals(3, img.getHeight());
        Image clear = img.makeTranslucent(25);
        // 25% translucency leaves alpha 255 * 0.75 = 191.25, stored as 191.
        assertEquals(191, clear.getCurrentImage().getRGB(0, 0) >>> 24);
        Path text = dir.resolve("img.txt");
        // The image is written as base64 text to a file, which readBase64 reads back so a pixel
        // can be compared.
        img.writeBase64(text.toString(), "png", true, false);
        Image back = new Image();
        back.readBase64(Files.readString(text));
        assertEquals(img.getCurrentImage().getRGB(1, 2), back.getCurrentImage().getRGB(1, 2));
        // An unknown overlay rule and an unknown flip direction both throw
        // InvalidImageArgumentException.
        assertThrows(Image.InvalidImageArgumentException.class, () -> img.overlay(clear, "OVER_AND_OUT", "1.0f"));
        assertThrows(Image.InvalidImageArgumentException.class, () -> img.flip("sideways"));
    }
}
