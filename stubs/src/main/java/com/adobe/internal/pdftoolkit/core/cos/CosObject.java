package com.adobe.internal.pdftoolkit.core.cos;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a low-level PDF object, a PDFBox COS object. */
public class CosObject {
    protected final COSBase base;

    protected CosObject(COSBase base) {
        this.base = base;
    }

    public static CosObject wrap(COSBase base) {
        if (base instanceof COSObject)
            base = ((COSObject) base).getObject();
        if (base == null)
            return null;
        if (base instanceof COSStream)
            return new CosStream((COSStream) base);
        if (base instanceof COSDictionary)
            return new CosDictionary((COSDictionary) base);
        if (base instanceof COSName)
            return new CosName((COSName) base);
        return new CosObject(base);
    }

    public COSBase getCOSBase() {
        return base;
    }

    /** A name as its String, a string as its text, a number as a Number, else the COS object. */
    public Object getValue() {
        if (base instanceof COSName)
            return ((COSName) base).getName();
        if (base instanceof COSString)
            return ((COSString) base).getString();
        if (base instanceof COSNumber)
            return ((COSNumber) base).floatValue();
        return base;
    }
}
