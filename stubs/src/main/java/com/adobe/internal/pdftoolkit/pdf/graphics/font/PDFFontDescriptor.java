package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import com.adobe.internal.pdftoolkit.core.cos.CosDictionary;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a font descriptor. */
public class PDFFontDescriptor {
    private final COSDictionary descriptor;

    PDFFontDescriptor(COSDictionary descriptor) {
        this.descriptor = descriptor;
    }

    public int getFlags() {
        return descriptor.getInt(COSName.FLAGS, 0);
    }

    public Object getFontFile() {
        return descriptor.getDictionaryObject(COSName.FONT_FILE);
    }

    public Object getFontFile2() {
        return descriptor.getDictionaryObject(COSName.FONT_FILE2);
    }

    public Object getFontFile3() {
        return descriptor.getDictionaryObject(COSName.FONT_FILE3);
    }

    public void setFontName(ASName name) {
        descriptor.setName(COSName.FONT_NAME, name.asString());
    }

    public PDFFontDescriptor getPDFCosDescriptor() {
        return this;
    }

    public CosDictionary getCosDictionary() {
        return new CosDictionary(descriptor);
    }
}
