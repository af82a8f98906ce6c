package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a portfolio sort order. */
public class PDFCollectionSort {
    final COSDictionary dictionary = new COSDictionary();

    /**
     * Ignores names, so call setNames; the toolkit builds the sort keys from them.
     */
    public static PDFCollectionSort newInstance(PDFDocument document, Object names) {
        return new PDFCollectionSort();
    }

    public void setNames(ASName[] names) {
        COSArray array = new COSArray();
        for (ASName name : names)
            array.add(COSName.getPDFName(name.asString()));
        dictionary.setItem(COSName.S, array);
    }
}
