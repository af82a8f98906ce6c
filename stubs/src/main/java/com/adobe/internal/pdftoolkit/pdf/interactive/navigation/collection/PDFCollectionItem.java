package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the values of a portfolio entry. */
public class PDFCollectionItem {
    final COSDictionary dictionary = new COSDictionary();

    public static PDFCollectionItem newInstance(PDFDocument document) {
        return new PDFCollectionItem();
    }

    public void setData(ASName key, PDFCollectionItemData data) {
        dictionary.setItem(COSName.getPDFName(key.asString()), data.value);
    }

    public COSDictionary getCOSObject() {
        return dictionary;
    }
}
