package com.adobe.internal.pdftoolkit.pdf.graphics.patterns;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class PDFPattern extends com.adobe.internal.pdftoolkit.pdf.document.PDFObject {
}
