package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.core.cos.CosObject;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an image XObject. */
public class PDFXObjectImage extends PDFXObject {
    PDFXObjectImage(COSStream stream) {
        super(stream);
    }

    public static PDFXObjectImage getInstance(CosObject object) {
        return new PDFXObjectImage((COSStream) object.getCOSBase());
    }

    public COSStream getCOSStream() {
        return stream;
    }

    /** The Predictor of the decode parameters, 1 when there is none. */
    public int getPredictor() {
        COSBase parms = stream.getDictionaryObject(COSName.DECODE_PARMS);
        if (parms instanceof COSArray && ((COSArray) parms).size() > 0)
            parms = ((COSArray) parms).getObject(0);
        return parms instanceof COSDictionary ? ((COSDictionary) parms).getInt(COSName.PREDICTOR, 1) : 1;
    }
}
