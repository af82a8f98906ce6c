package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a form XObject. */
public class PDFXObjectForm extends PDFXObject {
    private PDFDocument document;

    PDFXObjectForm(COSStream stream) {
        super(stream);
    }

    public PDFXObjectForm(PDFDocument document, COSStream stream) {
        super(stream);
        this.document = document;
    }

    public COSStream getCOSStream() {
        return stream;
    }

    public PDFRectangle getBBox() {
        COSArray box = stream.getCOSArray(COSName.BBOX);
        return box == null ? null : PDFRectangle.newInstance(document, new PDRectangle(box));
    }
}
