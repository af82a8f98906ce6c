/*
 * Holds one picture with its drawing state and changes it in place: the constructors or readBase64
 * fill currentImage through read, which also keeps the bytes and format name for the metadata and
 * write methods. Each transforming method (resize, rotate, flip, blur and the rest) draws into a
 * new BufferedImage through graphics, which applies the shared hints, and then replaces
 * currentImage. The draw methods paint onto the current picture through pen, which adds the
 * colour, stroke, composite, XOR mode and axis. The setters only change fields, so they affect
 * later drawing calls and never what is already drawn. Writing goes through ImageWriter, either to
 * a file path or to a byte stream.
 */
package coldfusion.image;

import coldfusion.runtime.Struct;

import coldfusion.runtime.Cast;
import coldfusion.util.CaseInsensitiveMap;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.ImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;

/**
 * The CFML image value: the current picture as a BufferedImage, the bytes or path it was read
 * from (kept so EXIF data can be carried to the written file), the rendering hints set for
 * the changes made to it, and the drawing state (colours, stroke, transparency, XOR mode and
 * the drawing axis) that the Image* drawing functions use, with Java2D's defaults.
 */
public class Image {
    public static final String HIGHESTQUALITY = "highestQuality";

    /**
     * The picture every method reads and replaces; it stays null after the no-argument constructor
     * until setCurrentImage or readBase64 fills it.
     */
    private BufferedImage currentImage;
    /**
     * The encoded bytes last read; metadata and getInputStreamFromSource use them, so they
     * describe the picture as read, not its later changes.
     */
    private byte[] sourceBytes;
    /**
     * The path or URL it was loaded from, empty otherwise; write falls back to it when given no
     * destination, and info reports it.
     */
    private String source = "";
    /**
     * Lower-case format name of the reader that decoded the bytes; getImageBytes uses it when no
     * format is given.
     */
    private String sourceFormat;
    /**
     * Applied to every Graphics2D made by graphics and passed to ColorConvertOp and ConvolveOp, so
     * setAntiAliasing also affects later resizes, rotations and overlays.
     */
    private final RenderingHints hints = new RenderingHints(null);
    /** Set when the picture was turned to grey; read and cleared by the next write. */
    Boolean isGrayScaleDone;
    /**
     * The drawing colour (white) and the clearRect colour (black) until setColor or setBackground
     * change them.
     */
    private Color color = Color.WHITE;
    private Color background = Color.BLACK;
    /**
     * Null means normal painting; once setXorMode sets it, pen turns on XOR mode for every later
     * drawing call.
     */
    private Color xorColor;
    private Stroke stroke = new BasicStroke();
    private Composite composite = AlphaComposite.SrcOver;
    /**
     * Transform that pen applies before each drawing call; the Axis methods compose onto it, so
     * their calls accumulate.
     */
    private final AffineTransform axis = new AffineTransform();

    public Image() {
    }

    public Image(BufferedImage image) {
        // Wraps the given picture without copying it; source stays empty and there are no bytes
        // for metadata.
        currentImage = image;
    }

    public Image(Image other) {
        // The copy shares the BufferedImage and sourceBytes with other, so pixel changes made in
        // place, such as drawing or invert, show in both. The hints and axis are copied into this
        // object's own instances, so later changes to them stay separate.
        currentImage = other.currentImage;
        sourceBytes = other.sourceBytes;
        source = other.source;
        sourceFormat = other.sourceFormat;
        hints.putAll(other.hints);
        isGrayScaleDone = other.isGrayScaleDone;
        color = other.color;
        background = other.background;
        xorColor = other.xorColor;
        stroke = other.stroke;
        composite = other.composite;
        axis.setTransform(other.axis);
    }

    /** A copy of other; with copyPixels the picture is copied too, so changes to one leave the other. */
    public Image(Image other, boolean copyPixels) {
        this(other);
        // Without copyPixels, or with no picture, the pixels stay shared with other.
        if (copyPixels && currentImage != null)
            currentImage = copy(currentImage);
    }

    public Image(byte[] bytes) {
        // read sets currentImage, sourceBytes and sourceFormat; source stays empty.
        read(bytes);
    }

    /** Reads an image from an http(s) URL or a file; a relative path is taken from the page's folder. */
    public Image(String path, PageContext pageContext) {
        load(path, pageContext);
    }

    public Image(String source, int width, int height, String type) {
        this(source, width, height, type, null);
    }

    /**
     * The picture read from source, or when source is blank a new one of width by height pixels
     * of the type rgb, argb or grayscale, filled with canvasColor (else black, or clear for argb).
     */
    public Image(String source, int width, int height, String type, String canvasColor) {
        // A non-blank source wins and the size, type and colour are then ignored; load gets no
        // page context, so a relative path is taken from the working directory, as java.io.File
        // does.
        if (source != null && source.trim().length() > 0) {
            load(source, null);
            return;
        }
        if (width <= 0 || height <= 0)
            throw new InvalidImageSizeException();
        // Type names are matched ignoring case, so "ARGB" gives TYPE_INT_ARGB; any other name
        // leaves -1 and is refused below.
        int kind = "rgb".equalsIgnoreCase(type) ? BufferedImage.TYPE_INT_RGB
                : "argb".equalsIgnoreCase(type) ? BufferedImage.TYPE_INT_ARGB
                        : "grayscale".equalsIgnoreCase(type) ? BufferedImage.TYPE_BYTE_GRAY : -1;
        if (kind < 0)
            throw new InvalidImageArgumentException("type", type);
        currentImage = new BufferedImage(width, height, kind);
        if (canvasColor != null && canvasColor.trim().length() > 0) {
            Graphics2D g = currentImage.createGraphics();
            g.setColor(toColor(canvasColor));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
    }

    private void load(String path, PageContext pageContext) {
        try {
            byte[] bytes;
            if (path.matches("(?i)https?://.*")) {
                try (InputStream in = new URL(path).openStream()) {
                    bytes = in.readAllBytes();
                }
            } else {
                bytes = Files.readAllBytes(resolve(path, pageContext).toPath());
            }
            read(bytes);
            // source is set only after read succeeds, so a failed load leaves the earlier value:
            // exceptions thrown inside read carry that value, while those caught here carry path.
            source = path;
        } catch (IOException e) {
            throw new ImageReadingException(e, path);
        }
    }

    public void readBase64(String data) {
        // A data URL such as "data:image/png;base64,…" loses everything up to the first comma, and
        // plain Base64 is decoded as it is. The MIME decoder skips line breaks and other
        // characters outside the Base64 alphabet. source is not changed.
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0)
            data = data.substring(comma + 1);
        read(Base64.getMimeDecoder().decode(data));
    }

    private void read(byte[] bytes) {
        try {
            javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
            // The first reader that recognises the bytes is used, so the format comes from the
            // content, not from a file extension.
            java.util.Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(in);
            // No reader means ImageIO knows none of the formats; the exception then has no cause.
            if (!readers.hasNext())
                throw new ImageReadingException(null, source);
            javax.imageio.ImageReader reader = readers.next();
            sourceFormat = reader.getFormatName().toLowerCase();
            reader.setInput(in);
            // Only the image at index 0 is read, so later frames of a multi-image file are
            // dropped.
            currentImage = reader.read(0);
            reader.dispose();
            // The bytes are kept only after a successful decode, so a failed read leaves the
            // earlier bytes for metadata and getInputStreamFromSource.
            sourceBytes = bytes;
        } catch (IOException e) {
            throw new ImageReadingException(e, source);
        }
    }

    static File resolve(String path, PageContext pageContext) {
        File file = new File(path);
        // Absolute paths, and every path when there is no page context, are used as given.
        if (file.isAbsolute() || pageContext == null)
            return file;
        // For a servlet path /shop/pages/view.cfm, the prefix /shop/pages/ is mapped to its real
        // directory and path is resolved inside that directory.
        String page = ((HttpServletRequest) pageContext.getRequest()).getServletPath();
        String folder = pageContext.getServletContext().getRealPath(page.substring(0, page.lastIndexOf('/') + 1));
        return new File(folder, path);
    }

    public BufferedImage getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(BufferedImage image) {
        // Replaces only the pixels; sourceBytes, sourceFormat and therefore the metadata stay
        // those of the file read.
        currentImage = image;
    }

    /** The bytes the image was read from, or null when it was made in memory. */
    public InputStream getInputStreamFromSource(PageContext pageContext) {
        return sourceBytes == null ? null : new ByteArrayInputStream(sourceBytes);
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        hints.put(key, value);
    }

    public int getWidth() {
        // Both sizes come from the current picture, so they change after resize, rotate, crop or
        // addBorder.
        return currentImage.getWidth();
    }

    public int getHeight() {
        return currentImage.getHeight();
    }

    /** A CMYK or YCCK picture as RGB, or null when it is in another colour space. */
    public BufferedImage convertCMYKToRGB() {
        if (currentImage == null || currentImage.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_CMYK)
            return null;
        BufferedImage rgb = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        new ColorConvertOp(hints).filter(currentImage, rgb);
        return rgb;
    }

    /**
     * Scales to the given width and height, each a number of pixels, a percentage ("50%") or empty
     * to keep the aspect ratio.
     */
    public void resize(String width, String height, String interpolation) {
        // Blank or null counts as missing, and a missing side is derived from the other so that
        // the aspect ratio is kept.
        boolean noWidth = width == null || width.trim().isEmpty();
        boolean noHeight = height == null || height.trim().isEmpty();
        if (noWidth && noHeight)
            throw new InvalidImageSizeException();
        int w = noWidth ? 0 : size(width, getWidth());
        int h = noHeight ? 0 : size(height, getHeight());
        // With only a height, w = round(width * h / height) in float; for example, 400 by 300 at
        // height "150" gives a width of 200.
        if (noWidth)
            w = Math.max(1, Math.round((float) getWidth() * h / getHeight()));
        // The same applies with only a width. Math.max keeps at least one pixel, so 1000 by 2 at
        // width "100" gets height 1 rather than round(0.2) = 0.
        if (noHeight)
            h = Math.max(1, Math.round((float) getHeight() * w / getWidth()));
        // blank keeps the picture's type (custom types become ARGB), and drawImage with the target
        // size does the scaling under the chosen interpolation.
        BufferedImage out = blank(w, h);
        Graphics2D g = graphics(out, interpolation);
        g.drawImage(currentImage, 0, 0, w, h, null);
        g.dispose();
        currentImage = out;
    }

    private static int size(String value, int current) {
        value = value.trim();
        try {
            // A trailing % scales the current size, so "50%" of 400 is 200; a plain number is
            // truncated, so "120.7" gives 120.
            int size = value.endsWith("%")
                    ? Math.round(current * Float.parseFloat(value.substring(0, value.length() - 1)) / 100)
                    : (int) Float.parseFloat(value);
            // Zero, negative and unparsable values all end in InvalidImageSizeException; for
            // example, "0.4" truncates to 0.
            if (size > 0)
                return size;
        } catch (NumberFormatException ignored) {
        }
        throw new InvalidImageSizeException();
    }

    /** Resizes, then blurs (blurFactor above 1) or sharpens (below 1) the result. */
    public void resize(String width, String height, String interpolation, double blurFactor) {
        resize(width, height, interpolation);
        soften(blurFactor);
    }

    /**
     * Scales, keeping the aspect ratio, to the largest size that fits fitWidth by fitHeight
     * pixels; an empty side doesn't limit.
     */
    public void scaleToFit(String fitWidth, String fitHeight, String interpolation) {
        boolean noWidth = fitWidth == null || fitWidth.trim().isEmpty();
        boolean noHeight = fitHeight == null || fitHeight.trim().isEmpty();
        // With one side missing this is a plain resize by the other side, which keeps the ratio;
        // with both missing, resize throws.
        if (noWidth || noHeight) {
            resize(fitWidth, fitHeight, interpolation);
            return;
        }
        // The smaller ratio decides: 400 by 300 into 200 by 200 gives min(0.5, 0.667) = 0.5, so
        // 200 by 150. Both ratios above 1 enlarge, so fitting into 800 by 800 gives 800 by 600.
        double scale = Math.min((double) size(fitWidth, getWidth()) / getWidth(),
                (double) size(fitHeight, getHeight()) / getHeight());
        // The sizes go back as strings, so resize parses them as plain pixel counts.
        resize(String.valueOf(Math.max(1, Math.round(getWidth() * scale))),
                String.valueOf(Math.max(1, Math.round(getHeight() * scale))), interpolation);
    }

    public void scaleToFit(String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        scaleToFit(fitWidth, fitHeight, interpolation);
        soften(blurFactor);
    }

    private void soften(double blurFactor) {
        // Exactly 1 leaves the picture as it is. Above 1 the factor is rounded to a blur radius
        // (2.6 gives 3, 1.2 gives 1). Below 1 the gain is 1 - factor, so 0.25 sharpens with gain
        // 0.75, and a negative factor sharpens harder.
        if (blurFactor > 1)
            blur((int) Math.round(blurFactor));
        else if (blurFactor < 1)
            sharpen((float) (1 - blurFactor));
    }

    /**
     * Surrounds the picture with a border of the given thickness. The type says what fills it:
     * zero (black, or clear), constant (the colour), copy (the nearest edge pixel), reflect (the
     * picture mirrored at its edge) or wrap (the picture repeated).
     */
    public void addBorder(int thickness, String type, String color) {
        // A null type means constant. A null colour gives fill 0, which is clear in ARGB pictures
        // and black in opaque ones; a given colour yields an opaque ARGB value.
        currentImage = pad(currentImage, thickness, type == null ? "constant" : type,
                color == null ? 0 : toColor(color).getRGB());
    }

    private BufferedImage pad(BufferedImage in, int thickness, String type, int fill) {
        boolean copy = type.equalsIgnoreCase("copy"), reflect = type.equalsIgnoreCase("reflect"),
                wrap = type.equalsIgnoreCase("wrap");
        // zero always fills with 0 and ignores the colour; an unknown type is refused before any
        // picture is made.
        if (type.equalsIgnoreCase("zero"))
            fill = 0;
        else if (!copy && !reflect && !wrap && !type.equalsIgnoreCase("constant"))
            throw new InvalidImageArgumentException("type", type);
        int w = in.getWidth(), h = in.getHeight();
        // Grows by thickness on every side, so 100 by 50 with 5 becomes 110 by 60; typeOf replaces
        // a custom type, which the BufferedImage constructor can't take.
        BufferedImage out = new BufferedImage(w + 2 * thickness, h + 2 * thickness, typeOf(in));
        Graphics2D g = out.createGraphics();
        // The picture is drawn once at the offset. The loop then maps each pixel back to picture
        // coordinates (sx, sy), skips those inside and sets only the border.
        g.drawImage(in, thickness, thickness, null);
        g.dispose();
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int sx = x - thickness, sy = y - thickness;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h)
                    continue;
                // copy, reflect and wrap fetch a picture pixel through edge; zero and constant
                // write fill.
                out.setRGB(x, y, copy || reflect || wrap
                        ? in.getRGB(edge(sx, w, reflect, wrap), edge(sy, h, reflect, wrap)) : fill);
            }
        return out;
    }

    private static int edge(int i, int n, boolean reflect, boolean wrap) {
        // Maps a coordinate outside 0..n-1 back into it. For n = 4, wrap sends -1 to 3 and 4 to 0.
        // Reflect mirrors with the edge pixel repeated, so -1 gives 0, -2 gives 1 and 4 gives 3;
        // its period of 2n lets any thickness work. Copy clamps to the nearest edge.
        if (wrap)
            return Math.floorMod(i, n);
        if (reflect) {
            int p = Math.floorMod(i, 2 * n);
            return p < n ? p : 2 * n - 1 - p;
        }
        return Math.max(0, Math.min(n - 1, i));
    }

    /** Turns the picture by angle degrees about (x, y); the canvas grows to hold all of it. */
    public void rotate(float x, float y, float angle, String interpolation) {
        // The angle is in degrees; since y grows downwards, a positive angle turns the picture
        // clockwise on screen.
        transform(AffineTransform.getRotateInstance(Math.toRadians(angle), x, y), interpolation);
    }

    /** Shears the picture horizontally (the default) or vertically; the canvas grows to hold it. */
    public void shear(float shear, String direction, String interpolation) {
        // A null direction means horizontal. Horizontal shear adds shear times y to x, so 100 by
        // 50 with 0.5 becomes 125 by 50, because transform enlarges the canvas to the sheared
        // bounds.
        if (direction == null || direction.equalsIgnoreCase("horizontal"))
            transform(AffineTransform.getShearInstance(shear, 0), interpolation);
        else if (direction.equalsIgnoreCase("vertical"))
            transform(AffineTransform.getShearInstance(0, shear), interpolation);
        else
            throw new InvalidImageArgumentException("direction", direction);
    }

    /**
     * Mirrors the picture top to bottom (vertical), left to right (horizontal), across either
     * diagonal, or turns it clockwise by 90, 180 or 270 degrees.
     */
    public void flip(String transpose) {
        // Trimmed and lower-cased, so " Vertical " works; any other value leaves t null and is
        // refused.
        String how = transpose.trim().toLowerCase();
        // vertical scales y by -1 and horizontal scales x by -1. diagonal swaps x and y, and
        // antidiagonal maps (x, y) to (-y, -x). The numbers turn the picture by 1, 2 or 3
        // quadrants of 90 degrees.
        AffineTransform t = how.equals("vertical") ? AffineTransform.getScaleInstance(1, -1)
                : how.equals("horizontal") ? AffineTransform.getScaleInstance(-1, 1)
                        : how.equals("diagonal") ? new AffineTransform(0, 1, 1, 0, 0, 0)
                                : how.equals("antidiagonal") ? new AffineTransform(0, -1, -1, 0, 0, 0)
                                        : how.matches("90|180|270")
                                                ? AffineTransform.getQuadrantRotateInstance(Integer.parseInt(how) / 90)
                                                : null;
        if (t == null)
            throw new InvalidImageArgumentException("transpose", transpose);
        // Nearest-neighbour is forced because these transforms move whole pixels onto whole
        // pixels, so no blending is needed.
        transform(t, "nearest");
    }

    /** Draws the picture through t onto a canvas that just holds the result. */
    private void transform(AffineTransform t, String interpolation) {
        // Bounds of the picture's rectangle after t: turning 200 by 100 by 90 degrees about the
        // origin gives x from -100 to 0 and y from 0 to 200.
        Rectangle2D bounds = t.createTransformedShape(new Rectangle2D.Float(0, 0, getWidth(), getHeight()))
                .getBounds2D();
        // place applies t first and then shifts by (-minX, -minY), so the result's top left lands
        // at (0, 0); in the example above it shifts by (100, 0).
        AffineTransform place = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
        place.concatenate(t);
        // The 1e-6 keeps floating error from adding a pixel, so a width of 100.0000001 gives 100,
        // not 101. Canvas pixels the picture doesn't cover keep zero: clear in ARGB, black in RGB.
        BufferedImage out = blank((int) Math.ceil(bounds.getWidth() - 1e-6), (int) Math.ceil(bounds.getHeight() - 1e-6));
        Graphics2D g = graphics(out, interpolation);
        g.drawImage(currentImage, place, null);
        g.dispose();
        currentImage = out;
    }

    /** Moves the picture by (x, y) on a canvas of the same size; the part moved off is lost. */
    public void translate(int x, int y, String interpolation) {
        // Pixels the moved picture no longer covers keep zero (clear or black, depending on the
        // type); x and y may be negative.
        BufferedImage out = blank(getWidth(), getHeight());
        Graphics2D g = graphics(out, interpolation);
        g.drawImage(currentImage, x, y, null);
        g.dispose();
        currentImage = out;
    }

    /** Keeps only the part of the picture inside the rectangle. */
    public void crop(int x, int y, int width, int height) {
        // getSubimage shares pixels with the old picture, so copy gives the cropped one pixels of
        // its own.
        currentImage = copy(area(x, y, width, height));
    }

    /** A new image of the area; with a destination the area is also copied there in this one. */
    public Image copyArea(int x, int y, int width, int height) {
        // The copy keeps the new image and this one from changing each other.
        return new Image(copy(area(x, y, width, height)));
    }

    public Image copyArea(int x, int y, int width, int height, int destX, int destY) {
        // The part is copied before being drawn back, so an overlapping destination still receives
        // the original pixels. The drawing uses a plain Graphics2D, so neither the hints nor the
        // drawing state apply.
        Image part = copyArea(x, y, width, height);
        Graphics2D g = currentImage.createGraphics();
        g.drawImage(part.currentImage, destX, destY, null);
        g.dispose();
        return part;
    }

    private BufferedImage area(int x, int y, int width, int height) {
        // The rectangle is clipped to the picture: on 200 by 100, (150, 0, 100, 50) becomes (150,
        // 0, 50, 50). A rectangle wholly outside, or one with a width or height of zero or less,
        // is empty and refused.
        java.awt.Rectangle r = new java.awt.Rectangle(x, y, width, height).intersection(
                new java.awt.Rectangle(0, 0, getWidth(), getHeight()));
        if (r.isEmpty())
            throw new InvalidImageSizeException();
        return currentImage.getSubimage(r.x, r.y, r.width, r.height);
    }

    /** Draws other over this picture with the AlphaComposite rule named (SRC_OVER, DST_IN…) and alpha. */
    public void overlay(Image other, String rule, String alpha) {
        int kind;
        try {
            // The rule is looked up by name among AlphaComposite's static fields, so "src_over"
            // finds SRC_OVER; a name that matches no field is refused.
            kind = AlphaComposite.class.getField(rule.trim().toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new InvalidImageArgumentException("rule", rule);
        }
        // graphics gets no interpolation, so only the stored hints apply; the drawing state
        // (colour, axis, XOR) is not used.
        Graphics2D g = graphics(currentImage, null);
        // alpha is parsed as a float, and AlphaComposite.getInstance refuses values outside 0.0 to
        // 1.0; "0.5" draws other at half strength.
        g.setComposite(AlphaComposite.getInstance(kind, Float.parseFloat(alpha)));
        g.drawImage(other.currentImage, 0, 0, null);
        g.dispose();
    }

    /** Draws other with its top left corner at (x, y). */
    public void paste(Image other, int x, int y) {
        // Draws with the stored hints only and ignores the drawing state; the parts of other
        // beyond the picture's edges are clipped.
        Graphics2D g = graphics(currentImage, null);
        g.drawImage(other.currentImage, x, y, null);
        g.dispose();
    }

    /** A copy in which the pixels of the given colours are clear. */
    public Image makeColorTransparent(List colors) {
        // The work is done on an ARGB copy, so this image stays as it was and a picture of any
        // type can get transparency.
        BufferedImage out = withAlpha();
        int[] rgbs = new int[colors.size()];
        for (int i = 0; i < rgbs.length; i++)
            rgbs[i] = toColor(String.valueOf(colors.get(i))).getRGB() & 0xFFFFFF;
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int rgb = out.getRGB(x, y) & 0xFFFFFF;
                for (int c : rgbs)
                    if (c == rgb) {
                        // Writing the bare RGB value sets alpha to 0, which makes the pixel clear
                        // but keeps its colour bits.
                        out.setRGB(x, y, rgb);
                        break;
                    }
            }
        // The result is a new Image with the default drawing state and no source or metadata.
        return new Image(out);
    }

    /** A copy made percentage (0 to 100) per cent more transparent. */
    public Image makeTranslucent(double percentage) {
        if (percentage < 0 || percentage > 100)
            throw new InvalidImageArgumentException("percentage", String.valueOf(percentage));
        BufferedImage out = withAlpha();
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int argb = out.getRGB(x, y);
                // Scales the existing alpha: an opaque pixel (255) at 40 per cent gets round(255 *
                // 60 / 100) = 153, and a clear pixel stays clear. >>> reads the alpha byte without
                // its sign.
                int alpha = (int) Math.round((argb >>> 24) * (100 - percentage) / 100);
                out.setRGB(x, y, alpha << 24 | argb & 0xFFFFFF);
            }
        return new Image(out);
    }

    private BufferedImage withAlpha() {
        // Drawing into a new TYPE_INT_ARGB picture of the same size converts any source type,
        // indexed and grey included.
        BufferedImage out = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(currentImage, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Turns every colour into its negative; transparency stays. */
    public void invert() {
        // XOR with 0xFFFFFF flips the red, green and blue bits and leaves the alpha byte, so
        // 0xFF102030 becomes 0xFFEFDFCF. The change is made in place, so images sharing this
        // BufferedImage change too.
        for (int y = 0; y < getHeight(); y++)
            for (int x = 0; x < getWidth(); x++)
                currentImage.setRGB(x, y, currentImage.getRGB(x, y) ^ 0xFFFFFF);
    }

    /** Turns the picture to 8-bit grey; the next write takes note of it. */
    public void grayscale() {
        BufferedImage out = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // An indexed picture is first drawn into ARGB and converted from there; other types go to
        // ColorConvertOp directly. The result is always TYPE_BYTE_GRAY, which has no alpha.
        new ColorConvertOp(hints).filter(currentImage.getType() == BufferedImage.TYPE_BYTE_INDEXED
                ? withAlpha() : currentImage, out);
        currentImage = out;
        isGrayScaleDone = Boolean.TRUE;
    }

    /** Averages each pixel with the pixels up to radius away (edges repeat the border pixels). */
    public void blur(int radius) {
        if (radius <= 0)
            throw new InvalidImageArgumentException("blurRadius", String.valueOf(radius));
        // A box kernel: radius 2 gives 5 by 5 weights of 1/25 each, so the work per pixel grows
        // with the square of the radius.
        int size = 2 * radius + 1;
        float[] box = new float[size * size];
        Arrays.fill(box, 1f / box.length);
        convolve(new Kernel(size, size, box), radius);
    }

    /** Adds gain times the difference of each pixel from its 3x3 average; a negative gain blurs. */
    public void sharpen(float gain) {
        float[] k = new float[9];
        // The weights sum to 1 (8 * -gain/9 + 1 + 8 * gain/9), so flat areas keep their colour;
        // gain 0.75 gives -0.083 around a centre of 1.667.
        Arrays.fill(k, -gain / 9);
        k[4] = 1 + gain * 8 / 9;
        convolve(new Kernel(3, 3, k), 1);
    }

    private void convolve(Kernel kernel, int reach) {
        BufferedImage in = currentImage;
        // Other types are first converted to INT_RGB or INT_ARGB, depending on whether they have
        // alpha, so a grey or indexed picture comes out as RGB or ARGB.
        if (in.getType() != BufferedImage.TYPE_INT_RGB && in.getType() != BufferedImage.TYPE_INT_ARGB) {
            in = in.getColorModel().hasAlpha() ? withAlpha() : withoutAlpha();
        }
        // Padding by reach with copied edge pixels lets the kernel see repeated border pixels at
        // the picture's edge. EDGE_NO_OP then leaves only the padding unfiltered, and the padding
        // is cut off below.
        BufferedImage padded = pad(in, reach, "copy", 0);
        BufferedImage out = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, hints).filter(padded, null);
        // The subimage shares the filtered pixels, so copy detaches the result. For example,
        // radius 3 on 100 by 50 filters 106 by 56 and keeps the middle 100 by 50.
        currentImage = copy(out.getSubimage(reach, reach, in.getWidth(), in.getHeight()));
    }

    private BufferedImage withoutAlpha() {
        // Same as withAlpha but into TYPE_INT_RGB, for pictures that have no alpha.
        BufferedImage out = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(currentImage, 0, 0, null);
        g.dispose();
        return out;
    }

    // The drawing state, used by the drawing functions below.

    public void setColor(String color) {
        // Takes effect only in later calls through pen; what is already drawn keeps its colour.
        this.color = toColor(color);
    }

    public void setBackground(String color) {
        // Used only by clearRect, through pen.
        background = toColor(color);
    }

    /** Draws from now on in XOR mode with the colour: drawing the same twice restores the picture. */
    public void setXorMode(String color) {
        // Stays in force for every later drawing call, since pen switches XOR mode on whenever
        // xorColor is set.
        xorColor = toColor(color);
    }

    /** Makes what is drawn from now on percentage (0 to 100) per cent transparent. */
    public void setDrawingTranparency(double percentage) {
        if (percentage < 0 || percentage > 100)
            throw new InvalidImageArgumentException("percentage", String.valueOf(percentage));
        // 25 per cent gives alpha 0.75, 0 is fully opaque and 100 draws nothing. The new setting
        // replaces any earlier one rather than combining with it.
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1 - percentage / 100));
    }

    /** Smooths the edges of what is drawn from now on, unless value is "off". */
    public void setAntiAliasing(String value) {
        // Any value other than off, such as "on", turns smoothing on for both shapes and text.
        boolean off = "off".equalsIgnoreCase(value.trim());
        hints.put(RenderingHints.KEY_ANTIALIASING, off ? RenderingHints.VALUE_ANTIALIAS_OFF
                : RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, off ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * The line from now on: width, endCaps (butt, round, square), lineJoins (round, miter,
     * bevel), miterLimit, dashArray and dash_phase; with no attributes a plain 1-pixel line.
     */
    public void setDrawingStroke(Map attr) {
        if (attr == null) {
            stroke = new BasicStroke();
            return;
        }
        Object dashes = attr(attr, "dashArray");
        float[] dash = null;
        // Only a non-empty list makes a dashed line; a missing or empty dashArray gives a solid
        // one.
        if (dashes instanceof List && !((List) dashes).isEmpty()) {
            dash = new float[((List) dashes).size()];
            for (int i = 0; i < dash.length; i++)
                dash[i] = Cast._float(((List) dashes).get(i));
        }
        // The defaults (width 1, square caps, miter joins, miter limit 10) match new
        // BasicStroke(). Each choices list must follow BasicStroke's constants: CAP_BUTT,
        // CAP_ROUND and CAP_SQUARE are 0, 1 and 2, and JOIN_MITER, JOIN_ROUND and JOIN_BEVEL are
        // 0, 1 and 2.
        stroke = new BasicStroke(floatAttr(attr, "width", 1),
                choice(attr, "endCaps", "butt,round,square", BasicStroke.CAP_SQUARE),
                choice(attr, "lineJoins", "miter,round,bevel", BasicStroke.JOIN_MITER),
                floatAttr(attr, "miterLimit", 10), dash, floatAttr(attr, "dash_phase", 0));
    }

    /** Position of the attribute's value in the comma list of choices, else the default. */
    private static int choice(Map attr, String key, String choices, int otherwise) {
        Object value = attr(attr, key);
        if (value == null)
            return otherwise;
        // The value is trimmed and lower-cased, so "Round" for lineJoins gives 1, JOIN_ROUND; a
        // value not in the list is refused, not replaced by the default.
        int at = Arrays.asList(choices.split(",")).indexOf(value.toString().trim().toLowerCase());
        if (at < 0)
            throw new InvalidImageArgumentException(key, value.toString());
        return at;
    }

    private static float floatAttr(Map attr, String key, float otherwise) {
        Object value = attr(attr, key);
        return value == null ? otherwise : Cast._float(value);
    }

    private static Object attr(Map attr, String key) {
        // Keys are matched ignoring case by a linear scan; when two keys differ only in case, the
        // first one iterated wins.
        for (Object entry : attr.entrySet())
            if (key.equalsIgnoreCase(String.valueOf(((Map.Entry) entry).getKey())))
                return ((Map.Entry) entry).getValue();
        return null;
    }

    /** Moves the drawing axis by (x, y). */
    public void translateAxis(int x, int y) {
        // Each call composes onto the existing axis, so translateAxis(10, 0) twice moves later
        // drawing 20 pixels right. Transforms of the picture itself, such as rotate and resize,
        // neither use nor reset the axis.
        axis.translate(x, y);
    }

    /** Turns the drawing axis by angle degrees about its origin. */
    public void rotateAxis(double angle) {
        // Positive degrees turn later drawing clockwise on screen, because y grows downwards.
        axis.rotate(Math.toRadians(angle));
    }

    public void rotateAxis(int x, int y, double angle) {
        // Turns about (x, y) instead of the origin, composed onto the current axis.
        axis.rotate(Math.toRadians(angle), x, y);
    }

    public void shearAxis(double shx, double shy) {
        // x gets shx times y added and y gets shy times x, composed onto the current axis.
        axis.shear(shx, shy);
    }

    /** A pen on the picture with the drawing state. */
    private Graphics2D pen() {
        // graphics sets the stored hints first, then the axis, colours, stroke and composite
        // follow, with XOR mode last. Every caller disposes the returned Graphics2D.
        Graphics2D g = graphics(currentImage, null);
        g.transform(axis);
        g.setColor(color);
        g.setBackground(background);
        g.setStroke(stroke);
        g.setComposite(composite);
        if (xorColor != null)
            g.setXORMode(xorColor);
        return g;
    }

    /** Fills the rectangle with the background colour. */
    public void clearRect(int x, int y, int width, int height) {
        Graphics2D g = pen();
        // The rectangle is in axis coordinates, like every drawing call, and is filled with the
        // background colour set in pen.
        g.clearRect(x, y, width, height);
        g.dispose();
    }

    public void drawRect(int x, int y, int width, int height, boolean filled) {
        Graphics2D g = pen();
        // An outline covers width + 1 by height + 1 pixels, since Graphics.drawRect puts its edges
        // at x and x + width; a fill covers width by height.
        if (filled)
            g.fillRect(x, y, width, height);
        else
            g.drawRect(x, y, width, height);
        g.dispose();
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        Graphics2D g = pen();
        // arcWidth and arcHeight are the horizontal and vertical diameters of the corner arcs.
        if (filled)
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        else
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        g.dispose();
    }

    /** A rectangle with lighter and darker edges, so that it looks raised or sunk. */
    public void draw3DRect(int x, int y, int width, int height, boolean raised, boolean filled) {
        Graphics2D g = pen();
        // The lighter and darker edges are derived from the current colour by Graphics.
        if (filled)
            g.fill3DRect(x, y, width, height, raised);
        else
            g.draw3DRect(x, y, width, height, raised);
        g.dispose();
    }

    public void drawOval(int x, int y, int width, int height, boolean filled) {
        Graphics2D g = pen();
        // The oval fits inside the rectangle (x, y, width, height).
        if (filled)
            g.fillOval(x, y, width, height);
        else
            g.drawOval(x, y, width, height);
        g.dispose();
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        Graphics2D g = pen();
        // Angles are in degrees, with 0 at three o'clock and positive counter-clockwise, as
        // Graphics defines them; a filled arc is a pie slice closed to the centre.
        if (filled)
            g.fillArc(x, y, width, height, startAngle, arcAngle);
        else
            g.drawArc(x, y, width, height, startAngle, arcAngle);
        g.dispose();
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        Graphics2D g = pen();
        g.drawLine(x1, y1, x2, y2);
        g.dispose();
    }

    public void drawPoint(int x, int y) {
        // A zero-length line, drawn with the current stroke.
        drawLine(x, y, x, y);
    }

    /** Lines through the points, closed to a polygon if asked; a filled one is always closed. */
    public void drawLines(int[] x, int[] y, boolean isPolygon, boolean isFilled) {
        Graphics2D g = pen();
        // x.length sets how many points are used, with one x and one y per point.
        if (isFilled)
            g.fillPolygon(x, y, x.length);
        else if (isPolygon)
            g.drawPolygon(x, y, x.length);
        else
            g.drawPolyline(x, y, x.length);
        g.dispose();
    }

    public void drawQuadraticCurve(double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        Graphics2D g = pen();
        // Drawn with the current stroke; the control point pulls the curve toward it without the
        // curve passing through it.
        g.draw(new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2));
        g.dispose();
    }

    public void drawCubicCurve(double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2,
            double x2, double y2) {
        Graphics2D g = pen();
        g.draw(new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2));
        g.dispose();
    }

    /**
     * Draws the text with its baseline starting at (x, y). The attributes: font, size, style
     * (plain, bold, italic, bolditalic), underline and strikethrough. Returns the width and
     * height the text took.
     */
    public Struct drawString(String text, int x, int y, Map attr) {
        Graphics2D g = pen();
        // Starts from the Graphics2D default font; font, size and style each replace only their
        // own part of it.
        Font font = g.getFont();
        if (attr != null) {
            Object name = attr(attr, "font"), size = attr(attr, "size"), style = attr(attr, "style");
            // The style positions match Font's constants: plain 0, bold 1, italic 2, bolditalic 3
            // (BOLD | ITALIC). Without a style, the default font's style is kept.
            int look = style == null ? font.getStyle()
                    : choice(attr, "style", "plain,bold,italic,bolditalic", Font.PLAIN);
            font = new Font(name == null ? font.getName() : name.toString(), look,
                    size == null ? font.getSize() : Cast._int(size));
        }
        // Empty text becomes a space because an AttributedString with attributes needs at least
        // one character; that space is measured but not drawn.
        AttributedString line = new AttributedString(text.isEmpty() ? " " : text, font.getAttributes());
        if (attr != null && attr(attr, "underline") != null && Cast._boolean(attr(attr, "underline")))
            line.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        if (attr != null && attr(attr, "strikethrough") != null && Cast._boolean(attr(attr, "strikethrough")))
            line.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        if (!text.isEmpty())
            g.drawString(line.getIterator(), x, y);
        // Measured with the pen's font render context after drawing, from the same attributed
        // text.
        TextLayout layout = new TextLayout(line.getIterator(), g.getFontRenderContext());
        g.dispose();
        Struct taken = new Struct();
        // Width is the advance rounded up, or 0 for empty text. Height is ascent plus descent
        // without leading, so an empty string still reports one line's height.
        taken.put("width", Integer.valueOf((int) Math.ceil(text.isEmpty() ? 0 : layout.getAdvance())));
        taken.put("height", Integer.valueOf((int) Math.ceil(layout.getAscent() + layout.getDescent())));
        return taken;
    }

    /** The EXIF data of the file the picture was read from, tag name to value; empty when it has none. */
    public Struct getExifMetadata(PageContext pageContext) {
        return metadata("exif");
    }

    /** The IPTC data (photo captions, keywords, credits…) of the JPEG file read from. */
    public Struct getIptcMetadata(PageContext pageContext) {
        return metadata("iptc");
    }

    /** All the metadata of the file read from, EXIF and IPTC included. */
    public Struct getImageMetadata(PageContext pageContext) {
        return metadata("all");
    }

    /** The value of one EXIF tag, or "" when the picture has no such tag. */
    public String getExifTag(String tagName, PageContext pageContext) {
        Object value = getExifMetadata(pageContext).get(tagName);
        return value == null ? "" : value.toString();
    }

    public String getIptcTag(String tagName, PageContext pageContext) {
        Object value = getIptcMetadata(pageContext).get(tagName);
        return value == null ? "" : value.toString();
    }

    private Struct metadata(String part) {
        Struct data = new Struct();
        // A picture made in memory has no bytes, so every metadata call then returns an empty
        // struct.
        if (sourceBytes == null)
            return data;
        try {
            // Parses the kept bytes, so the result describes the file as read, whatever changed
            // since.
            IImageMetadata meta = Sanselan.getMetadata(sourceBytes);
            if (meta instanceof JpegImageMetadata) {
                JpegImageMetadata jpeg = (JpegImageMetadata) meta;
                // For JPEG, exif takes the EXIF part, iptc the Photoshop part and all the whole; a
                // part the file lacks comes back null and gives an empty result.
                meta = part.equals("exif") ? jpeg.getExif() : part.equals("iptc") ? jpeg.getPhotoshop() : jpeg;
            } else if (part.equals("iptc") || part.equals("exif") && !(meta instanceof TiffImageMetadata)) {
                meta = null;
            }
            if (meta != null)
                addItems(data, meta.getItems());
        } catch (ImageReadException | IOException e) {
            throw new ImageReadingException(e, source);
        }
        return data;
    }

    private static void addItems(Map data, List items) {
        for (Object item : items) {
            // Nested directories are walked recursively, so all tags land in one flat map; a later
            // tag with the same keyword replaces an earlier one.
            if (item instanceof ImageMetadata) {
                addItems(data, ((ImageMetadata) item).getItems());
            } else if (item instanceof ImageMetadata.Item) {
                String text = ((ImageMetadata.Item) item).getText();
                // A value in single quotes, such as 'abc', becomes abc; a lone ' is left as it is.
                if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
                    text = text.substring(1, text.length() - 1);
                data.put(((ImageMetadata.Item) item).getKeyword(), text);
            }
        }
    }

    /** Width, height, colour model and source of the picture. */
    public Struct info() {
        Struct info = new Struct();
        info.put("width", Integer.valueOf(getWidth()));
        info.put("height", Integer.valueOf(getHeight()));
        // Empty for a picture not loaded from a path or URL.
        info.put("source", source);
        // The colour model details go in a map whose keys ignore case; colormodel_type is the
        // class's simple name, such as DirectColorModel for TYPE_INT_RGB.
        Map colormodel = new CaseInsensitiveMap();
        colormodel.put("colormodel_type", currentImage.getColorModel().getClass().getSimpleName());
        colormodel.put("num_components", Integer.valueOf(currentImage.getColorModel().getNumComponents()));
        colormodel.put("pixel_size", Integer.valueOf(currentImage.getColorModel().getPixelSize()));
        colormodel.put("transparency", currentImage.getColorModel().hasAlpha() ? "TRANSLUCENT" : "OPAQUE");
        info.put("colormodel", colormodel);
        return info;
    }

    /**
     * Writes the picture in the format its extension names, keeping EXIF data where it can; with
     * no destination it goes back to the file it was read from.
     */
    public void write(String destination, float quality, boolean overwrite, PageContext pageContext)
            throws FileOverwriteException {
        // With no destination the picture goes back to source, resolved the same way; the
        // exception then carries null as the file name.
        File file = resolve(destination != null ? destination : source, pageContext);
        if (file.exists() && !overwrite)
            throw new FileOverwriteException(destination);
        String name = file.getName();
        // The format is the text after the last dot, lower-cased, so photo.JPG gives jpg; a name
        // without a dot is used whole.
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // sourceFormat is passed to ImageWriter along with the target format.
        ImageWriter.writeImage(this, format, file.getPath(), quality, sourceFormat);
    }

    /**
     * The picture encoded in the format (jpg, png, gif…), or in the format it was read in (else
     * png) when format is null.
     */
    public byte[] getImageBytes(String format) {
        // An explicit format wins, then the format read in, then png; a JPEG read with format null
        // is encoded as jpeg.
        String kind = format != null ? format.trim().toLowerCase() : sourceFormat != null ? sourceFormat : "png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The writer turns translucent pixels white for png and gif: it gets a copy of those.
            ImageWriter.writeImagetoStream(kind, currentImage.getColorModel().hasAlpha() ? new Image(this, true) : this,
                    0.75f, out);
        } catch (IOException e) {
            throw new ImageWriter.ImageWritingException(e, e.getMessage());
        }
        // An empty output means no writer handled the format, so it is reported as unsupported
        // instead of returning an empty array.
        if (out.size() == 0)
            throw new ImageReader.UnsupportedImageFormatException(kind);
        return out.toByteArray();
    }

    /** Writes the picture in the format as Base64 text, as a data: URL when inHTMLFormat. */
    public void writeBase64(String destination, String format, boolean inHTMLFormat, boolean overwrite)
            throws FileOverwriteException {
        // resolve gets no page context, so a relative destination is taken from the working
        // directory.
        File file = resolve(destination, null);
        if (file.exists() && !overwrite)
            throw new FileOverwriteException(destination);
        String text = Base64.getEncoder().encodeToString(getImageBytes(format));
        if (inHTMLFormat) {
            String kind = format.trim().toLowerCase();
            // The MIME type uses jpeg for jpg, so "jpg" gives data:image/jpeg;base64, followed by
            // the text.
            text = "data:image/" + (kind.equals("jpg") ? "jpeg" : kind) + ";base64," + text;
        }
        try {
            // Base64 output is pure ASCII, so US-ASCII loses nothing.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new ImageWriter.ImageWritingException(e, e.getMessage());
        }
    }

    private BufferedImage blank(int w, int h) {
        return new BufferedImage(w, h, typeOf(currentImage));
    }

    private static int typeOf(BufferedImage image) {
        // TYPE_CUSTOM can't be passed to the BufferedImage constructor, so new canvases for such
        // pictures are ARGB.
        return image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
    }

    /** A picture of its own with the pixels of image (which may share them with another). */
    private static BufferedImage copy(BufferedImage image) {
        // copyData fills a fresh raster of the same size and colour model, so the result owns its
        // pixels and keeps its type and palette; properties are not carried over.
        return new BufferedImage(image.getColorModel(), image.copyData(image.getColorModel()
                .createCompatibleWritableRaster(image.getWidth(), image.getHeight())),
                image.getColorModel().isAlphaPremultiplied(), null);
    }

    private Graphics2D graphics(BufferedImage image, String interpolation) {
        Graphics2D g = image.createGraphics();
        // The stored hints go first, so the interpolation given here overrides theirs for this
        // Graphics2D only, and null keeps the stored one. Names other than nearest and bilinear,
        // HIGHESTQUALITY included, give bicubic.
        g.setRenderingHints(hints);
        if (interpolation != null)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation.equalsIgnoreCase("nearest")
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : interpolation.equalsIgnoreCase("bilinear") ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                            : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        return g;
    }

    static Color toColor(String color) {
        String value = color.trim();
        try {
            // Hex is tried first, with or without #, so "FF8800" and "#FF8800" give the same
            // colour. Text that doesn't parse is looked up as a static field of java.awt.Color by
            // its lower-case name, so "Red" gives Color.red. When both fail, InvalidColorException
            // carries the text as passed.
            return Color.decode(value.startsWith("#") ? value : "#" + value);
        } catch (NumberFormatException e) {
            try {
                return (Color) Color.class.getField(value.toLowerCase()).get(null);
            } catch (ReflectiveOperationException x) {
                throw new InvalidColorException(color);
            }
        }
    }

    public static class FileOverwriteException extends ImageException {
        private static final long serialVersionUID = 1L;

        /**
         * The destination as passed, or null when write fell back to source.
         */
        public String file;

        public FileOverwriteException(String file) {
            this.file = file;
        }
    }

    public static class ImageReadingException extends ImageException {
        private static final long serialVersionUID = 1L;

        /**
         * The path or URL being read; the cause is null when no ImageIO reader recognised the
         * bytes.
         */
        public String source;

        public ImageReadingException(Throwable e, String source) {
            super(e);
            this.source = source;
        }
    }

    public static class InvalidImageSizeException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidImageArgumentException extends ImageException {
        private static final long serialVersionUID = 1L;

        /**
         * The refused argument's name and its value as text, such as "type" and "cmyk".
         */
        public String name;
        public String value;

        public InvalidImageArgumentException(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class InvalidColorException extends ImageException {
        private static final long serialVersionUID = 1L;

        /**
         * The colour text exactly as passed, before trimming.
         */
        public String color;

        public InvalidColorException(String color) {
            this.color = color;
        }
    }
}
