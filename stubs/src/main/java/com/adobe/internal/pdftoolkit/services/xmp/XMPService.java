package com.adobe.internal.pdftoolkit.services.xmp;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document's metadata. */
public class XMPService {
    public static Metadata getDocumentMetadata(PDFDocument document) {
        return new Metadata(document);
    }
}
