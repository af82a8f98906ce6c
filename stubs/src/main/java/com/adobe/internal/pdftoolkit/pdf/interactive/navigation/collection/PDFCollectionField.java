package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a field of a portfolio schema. */
public class PDFCollectionField {
    final COSDictionary dictionary = new COSDictionary();

    /**
     * Ignores type here, so setFieldType must follow; the toolkit takes the field's subtype from
     * it.
     */
    public static PDFCollectionField newInstance(PDFDocument document, Object type, String name) {
        PDFCollectionField field = new PDFCollectionField();
        field.dictionary.setName(COSName.TYPE, "CollectionField");
        field.setName(name);
        return field;
    }

    public void setName(String name) {
        dictionary.setString(COSName.N, name);
    }

    public void setOrder(int order) {
        dictionary.setInt(COSName.O, order);
    }

    public void setVisibility(boolean visible) {
        dictionary.setBoolean(COSName.V, visible);
    }

    public void setFieldType(PDFCollectionFieldType type) {
        dictionary.setName(COSName.SUBTYPE, type == PDFCollectionFieldType.number ? "N" : "S");
    }
}
