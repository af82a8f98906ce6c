package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSString;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a value of a portfolio item. */
public class PDFCollectionItemData {
    final COSBase value;

    private PDFCollectionItemData(COSBase value) {
        this.value = value;
    }

    public static PDFCollectionItemData newInstance(PDFDocument document, Integer value, ASName key) {
        return new PDFCollectionItemData(COSInteger.get(value));
    }

    public static PDFCollectionItemData newInstance(PDFDocument document, String value, ASName key) {
        return new PDFCollectionItemData(new COSString(value));
    }
}
