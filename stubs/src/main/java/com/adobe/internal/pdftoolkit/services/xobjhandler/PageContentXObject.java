package com.adobe.internal.pdftoolkit.services.xobjhandler;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): turns a page into a form XObject, and removes applied content again. */
public class PageContentXObject {
    public static PDFXObjectForm generateContentXObject(PDFDocument document, PDFPage page, XObjectUseOptions useOptions) {
        try {
            PDFormXObject form = new LayerUtility(document.getPDDocument()).importPageAsForm(page.getPDFDocument().getPDDocument(), page.getPDPage());
            return new PDFXObjectForm(document, form.getCOSObject());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Draws the first page of stamp onto page. */
    public static void applyPageContent(PDFPage stamp, PDFPage page, XObjectApplyOptions applyOptions, XObjectUseOptions useOptions) {
        applyOptions.applyXObjectForm(page, generateContentXObject(page.getPDFDocument(), stamp, useOptions), useOptions);
    }

    public static boolean removeAppliedContent(PDFPage page, XObjectContentType type) {
        return removeAppliedContent(page, type, false);
    }

    /** Removes the content streams applied as type; false when there were none. */
    public static boolean removeAppliedContent(PDFPage page, XObjectContentType type, boolean markedContent) {
        COSBase contents = page.getPDPage().getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (!(contents instanceof COSArray))
            return false;
        COSArray array = (COSArray) contents;
        boolean removed = false;
        for (int i = array.size() - 1; i >= 0; i--) {
            COSBase stream = array.getObject(i);
            if (stream instanceof COSStream && type.name().equals(((COSStream) stream).getNameAsString(XObjectApplyOptions.CONTENT_TYPE))) {
                array.remove(i);
                removed = true;
            }
        }
        return removed;
    }
}
