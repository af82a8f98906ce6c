package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import com.adobe.internal.pdftoolkit.core.cos.CosDictionary;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a font dictionary. */
public class PDFFont extends PDFObject {
    protected final COSDictionary font;

    protected PDFFont(COSDictionary font) {
        this.font = font;
    }

    public CosDictionary getCosDictionary() {
        return new CosDictionary(font);
    }

    public ASName getSubtype() {
        return ASName.create(font.getNameAsString(COSName.SUBTYPE));
    }

    public ASName getBaseFont() {
        String name = font.getNameAsString(COSName.BASE_FONT);
        return name == null ? null : ASName.create(name);
    }

    public void setBaseFont(ASName name) {
        font.setName(COSName.BASE_FONT, name.asString());
    }

    public PDFFontDescriptor getFontDescriptor() {
        COSDictionary descriptor = font.getCOSDictionary(COSName.FONT_DESC);
        return descriptor == null ? null : new PDFFontDescriptor(descriptor);
    }
}
