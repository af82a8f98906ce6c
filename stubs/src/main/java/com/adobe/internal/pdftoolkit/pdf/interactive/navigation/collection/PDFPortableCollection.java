package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a portfolio (the catalog's Collection dictionary). */
public class PDFPortableCollection {
    final COSDictionary dictionary = new COSDictionary();

    public static PDFPortableCollection newInstance(PDFDocument document) {
        PDFPortableCollection collection = new PDFPortableCollection();
        collection.dictionary.setName(COSName.TYPE, "Collection");
        return collection;
    }

    public COSDictionary getCOSObject() {
        return dictionary;
    }

    public void setInitialDocumentName(ASString name) {
        dictionary.setString(COSName.D, name.asString());
    }

    public void setSchema(PDFCollectionSchema schema) {
        dictionary.setItem(COSName.getPDFName("Schema"), schema.dictionary);
    }

    public void setSort(PDFCollectionSort sort) {
        dictionary.setItem(COSName.getPDFName("Sort"), sort.dictionary);
    }
}
