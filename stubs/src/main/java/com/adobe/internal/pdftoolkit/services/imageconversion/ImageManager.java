/*
 * Images go from Java to PDF as lossless PDFBox image XObjects and come back by decoding the
 * XObject's stream; resampling chains the two, decoding, scaling with Java2D and encoding again.
 * The image lookups walk only each page's own XObject resources, keyed by resource name, so images
 * inside form XObjects and inline images are not collected.
 */
package com.adobe.internal.pdftoolkit.services.imageconversion;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.pdftoolkit.core.cos.CosObject;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.core.types.ASMatrix;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImageWithLocation;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImageWithLocationMap;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectMap;
import com.adobe.internal.pdftoolkit.pdf.inlineimage.InlineImage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.xobjhandler.PageContentXObject;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/** Stand-in for the maker's PDF toolkit (not served by any registry): moves images between Java and PDF with PDFBox. */
public class ImageManager {
    public static PDFXObjectImage getPDFImage(BufferedImage image, PDFDocument document) {
        try {
            return PDFXObjectImage.getInstance(CosObject.wrap(LosslessFactory.createFromImage(document.getPDDocument(), image).getCOSObject()));
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Draws the image on the page with the matrix. */
    public static void insertImageInPDF(PDFXObjectImage image, PDFPage page, PDFExtGState state, ASMatrix matrix) {
        try (PDPageContentStream out = new PDPageContentStream(page.getPDFDocument().getPDDocument(), page.getPDPage(),
                PDPageContentStream.AppendMode.APPEND, true)) {
            double[] m = matrix.getValues();
            out.drawImage(new PDImageXObject(new org.apache.pdfbox.pdmodel.common.PDStream(image.getCOSStream()), null),
                    new Matrix((float) m[0], (float) m[1], (float) m[2], (float) m[3], (float) m[4], (float) m[5]));
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** A form XObject the size of the image, showing it. */
    public static PDFXObjectForm getXObjPDFImage(PDFDocument document, BufferedImage image, XObjectUseOptions useOptions) {
        PDDocument scratch = new PDDocument();
        PDFDocument page = PDFDocument.newInstance(scratch);
        PDFPage imagePage = PDFPage.newInstance(page, PDFRectangle.newInstance(page, 0, 0, image.getWidth(), image.getHeight()));
        PDFPageTree.newInstance(page, imagePage);
        // The matrix scales the unit image square to width by height, so the image fills the
        // scratch page exactly before that page becomes a form XObject.
        insertImageInPDF(getPDFImage(image, page), imagePage, null, new ASMatrix(image.getWidth(), 0, 0, image.getHeight(), 0, 0));
        return PageContentXObject.generateContentXObject(document, imagePage, useOptions);
    }

    public static BufferedImageWrapper toBufferedImage(PDFXObjectImage image, ByteArrayByteWriter writer) {
        try {
            return new BufferedImageWrapper(new PDImageXObject(new org.apache.pdfbox.pdmodel.common.PDStream(image.getCOSStream()), null).getImage());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Inline images are not decoded by the stand-in. */
    public static BufferedImageWrapper toBufferedImage(InlineImage image, ByteArrayByteWriter writer) {
        throw new PDFUnsupportedFeatureException("Inline images are not supported");
    }

    /** The image scaled by the factors (algorithm 1 nearest neighbour, else bilinear). */
    public static PDFXObjectImage resampleXObjImage(PDFDocument document, PDFXObjectImage image, double hScale, double vScale, int algorithm) {
        BufferedImage source = toBufferedImage(image, null).getBufferedImage();
        // For example, a 200 by 100 image at factors 0.5 and 0.001 gives 100 by 1, because each
        // side is floored at 1 pixel; TYPE_INT_RGB drops any alpha.
        int width = Math.max(1, (int) (source.getWidth() * hScale)), height = Math.max(1, (int) (source.getHeight() * vScale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, algorithm == 1 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return getPDFImage(scaled, document);
    }

    public static PDFXObjectImageWithLocationMap getPDFXObjectMap(PDFDocument document) {
        PDFXObjectImageWithLocationMap map = new PDFXObjectImageWithLocationMap();
        for (PDFPage page : document.requirePages())
            collect(page, map);
        return map;
    }

    public static PDFXObjectImageWithLocationMap getPDFXObjectMap(PDFPage page) {
        PDFXObjectImageWithLocationMap map = new PDFXObjectImageWithLocationMap();
        collect(page, map);
        return map;
    }

    private static void collect(PDFPage page, PDFXObjectImageWithLocationMap map) {
        PDFXObjectMap xobjects = page.getResources().getXObjectMap();
        if (xobjects == null)
            return;
        for (ASName name : xobjects.keySet()) {
            PDFXObject xobject = xobjects.get(name);
            if (xobject instanceof PDFXObjectImage)
                map.put(name, new PDFXObjectImageWithLocation((PDFXObjectImage) xobject));
        }
    }
}
