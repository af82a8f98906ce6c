package com.adobe.internal.pdftoolkit.services.xobjhandler;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/** Stand-in for the maker's PDF toolkit (not served by any registry): draws a form XObject on a page, in a content stream of its own marked with the content type so it can be removed again. */
public class XObjectApplyOptions {
    static final COSName CONTENT_TYPE = COSName.getPDFName("CFContentType");
    private double opacity = 1, x, y;
    private int rotation;

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void applyXObjectForm(PDFPage page, PDFXObjectForm form, XObjectUseOptions useOptions) {
        PDPage pdPage = page.getPDPage();
        try {
            try (PDPageContentStream out = new PDPageContentStream(page.getPDFDocument().getPDDocument(), pdPage,
                    useOptions.foreground ? PDPageContentStream.AppendMode.APPEND : PDPageContentStream.AppendMode.PREPEND, true, useOptions.foreground)) {
                out.saveGraphicsState(); // a prepended stream's state must not reach the page's own content
                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                state.setNonStrokingAlphaConstant((float) opacity);
                state.setStrokingAlphaConstant((float) opacity);
                out.setGraphicsStateParameters(state);
                Matrix matrix = Matrix.getTranslateInstance((float) x, (float) y);
                if (rotation != 0)
                    matrix.rotate(Math.toRadians(rotation));
                out.transform(matrix);
                out.drawForm(new PDFormXObject(form.getCOSStream()));
                out.restoreGraphicsState();
            }
            COSBase contents = pdPage.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (contents instanceof COSArray) {
                COSArray array = (COSArray) contents;
                COSBase added = array.getObject(useOptions.foreground ? array.size() - 1 : 0);
                if (added instanceof COSStream)
                    ((COSStream) added).setName(CONTENT_TYPE, useOptions.contentType.name());
            }
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
