package com.adobe.internal.pdftoolkit.pdf.document;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the base of the document's objects. */
public class PDFObject {
}
