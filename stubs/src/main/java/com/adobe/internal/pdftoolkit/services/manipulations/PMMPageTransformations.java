/*
 * Each call premultiplies the accumulated matrix, so the last call acts first on the content, and
 * transform prepends the result as one cm operator ahead of the page's existing content.
 */
package com.adobe.internal.pdftoolkit.services.manipulations;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRotation;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.util.Matrix;

/** Stand-in for the maker's PDF toolkit (not served by any registry): scales, rotates and moves page content (a matrix put before the page's content). */
public class PMMPageTransformations {
    private Matrix matrix = new Matrix();

    public void scale(double x, double y) {
        matrix = Matrix.concatenate(Matrix.getScaleInstance((float) x, (float) y), matrix);
    }

    public void rotate(PDFRotation rotation) {
        matrix = Matrix.concatenate(Matrix.getRotateInstance(Math.toRadians(rotation.getValue()), 0, 0), matrix);
    }

    public void translate(double x, double y) {
        matrix = Matrix.concatenate(Matrix.getTranslateInstance((float) x, (float) y), matrix);
    }

    public void transform(PDFPage page) {
        try (PDPageContentStream out = new PDPageContentStream(page.getPDFDocument().getPDDocument(), page.getPDPage(),
                PDPageContentStream.AppendMode.PREPEND, true)) {
            out.transform(matrix);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
