package com.adobe.internal.pdftoolkit.pdf.document;

/** Stand-in for the maker's PDF toolkit (not served by any registry). */
public class PDFStream extends PDFObject {
}
