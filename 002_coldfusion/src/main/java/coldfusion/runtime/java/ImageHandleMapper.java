/*
 * Fills the inherited methodMapping with one entry per image function. The key is the CFPage
 * function name. The value is the member name, formed by removing Image and lower-casing only the
 * letter after it. Each put stands alone, so the order of the lines does not matter, but putting
 * the same key twice keeps only the last value. Key and value are spelled exactly as they are
 * called.
 */
package coldfusion.runtime.java;

/**
 * The member functions of images (coldfusion.image.Image): each key is the CFPage function, each value
 * the member name it is called by, the function name without its "Image" prefix
 * (ImageAddBorder is addBorder).
 */
public class ImageHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        methodMapping.put("ImageAddBorder", "addBorder");
        methodMapping.put("ImageBlur", "blur");
        methodMapping.put("ImageClearRect", "clearRect");
        methodMapping.put("ImageCopy", "copy");
        methodMapping.put("ImageCrop", "crop");
        methodMapping.put("ImageDrawArc", "drawArc");
        methodMapping.put("ImageDrawBeveledRect", "drawBeveledRect");
        methodMapping.put("ImageDrawCubicCurve", "drawCubicCurve");
        methodMapping.put("ImageDrawLine", "drawLine");
        methodMapping.put("ImageDrawLines", "drawLines");
        methodMapping.put("ImageDrawOval", "drawOval");
        methodMapping.put("ImageDrawPoint", "drawPoint");
        methodMapping.put("ImageDrawQuadraticCurve", "drawQuadraticCurve");
        methodMapping.put("ImageDrawRect", "drawRect");
        methodMapping.put("ImageDrawRoundRect", "drawRoundRect");
        methodMapping.put("ImageDrawText", "drawText");
        methodMapping.put("ImageFlip", "flip");
        // Upper-case runs after the prefix stay as they are, so ImageGetBLOB gives getBLOB.
        methodMapping.put("ImageGetBLOB", "getBLOB");
        methodMapping.put("ImageGetBufferedImage", "getBufferedImage");
        // This key and the next one differ in case, EXIFTag against ExifMetadata, and their member
        // names, getEXIFTag and getExifMetadata, keep those differences.
        methodMapping.put("ImageGetEXIFTag", "getEXIFTag");
        methodMapping.put("ImageGetExifMetadata", "getExifMetadata");
        methodMapping.put("ImageGetHeight", "getHeight");
        methodMapping.put("ImageGetIPTCTag", "getIPTCTag");
        methodMapping.put("ImageGetIptcMetadata", "getIptcMetadata");
        methodMapping.put("ImageGetMetadata", "getMetadata");
        methodMapping.put("ImageGetWidth", "getWidth");
        methodMapping.put("ImageGrayscale", "grayscale");
        // ImageInfo has nothing after the prefix but Info, which leaves the member name info.
        methodMapping.put("ImageInfo", "info");
        methodMapping.put("ImageMakeColorTransparent", "makeColorTransparent");
        methodMapping.put("ImageMakeTranslucent", "makeTranslucent");
        methodMapping.put("ImageNegative", "negative");
        methodMapping.put("ImageOverlay", "overlay");
        methodMapping.put("ImagePaste", "paste");
        methodMapping.put("ImageResize", "resize");
        methodMapping.put("ImageRotate", "rotate");
        // The DrawingAxis functions keep that whole suffix, so ImageRotateDrawingAxis gives
        // rotateDrawingAxis, as distinct from rotate.
        methodMapping.put("ImageRotateDrawingAxis", "rotateDrawingAxis");
        methodMapping.put("ImageScaleToFit", "scaleToFit");
        methodMapping.put("ImageSetAntiAliasing", "setAntiAliasing");
        methodMapping.put("ImageSetBackgroundColor", "setBackgroundColor");
        methodMapping.put("ImageSetDrawingColor", "setDrawingColor");
        methodMapping.put("ImageSetDrawingStroke", "setDrawingStroke");
        methodMapping.put("ImageSetDrawingTransparency", "setDrawingTransparency");
        methodMapping.put("ImageSharpen", "sharpen");
        methodMapping.put("ImageShear", "shear");
        methodMapping.put("ImageShearDrawingAxis", "shearDrawingAxis");
        methodMapping.put("ImageTranslate", "translate");
        methodMapping.put("ImageTranslateDrawingAxis", "translateDrawingAxis");
        methodMapping.put("ImageWrite", "write");
        methodMapping.put("ImageWriteBase64", "writeBase64");
        // Only the first letter is lower-cased, so the member name is xORDrawingMode, with the
        // rest left as written in the key.
        methodMapping.put("ImageXORDrawingMode", "xORDrawingMode");
    }
}
