package com.adobe.internal.pdftoolkit.pdf.graphics;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a graphics state parameter dictionary. */
public class PDFExtGState extends PDFObject {
    public static PDFExtGState newInstance(PDFDocument document) {
        return new PDFExtGState();
    }
}
