package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a portfolio schema. */
public class PDFCollectionSchema {
    final COSDictionary dictionary = new COSDictionary();

    public static PDFCollectionSchema newInstance(PDFDocument document) {
        return new PDFCollectionSchema();
    }

    public void set(ASName key, PDFCollectionField field) {
        dictionary.setItem(COSName.getPDFName(key.asString()), field.dictionary);
    }
}
