package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.core.cos.CosStream;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an XObject stream. */
public class PDFXObject extends PDFObject {
    protected final COSStream stream;

    protected PDFXObject(COSStream stream) {
        this.stream = stream;
    }

    public static PDFXObject getInstance(COSStream stream) {
        String subtype = stream.getNameAsString(COSName.SUBTYPE);
        if ("Image".equals(subtype))
            return new PDFXObjectImage(stream);
        if ("Form".equals(subtype))
            return new PDFXObjectForm(stream);
        return new PDFXObject(stream);
    }

    public CosStream getCosStream() {
        return new CosStream(stream);
    }

    public ASName getSubtype() {
        return ASName.create(stream.getNameAsString(COSName.SUBTYPE));
    }
}
