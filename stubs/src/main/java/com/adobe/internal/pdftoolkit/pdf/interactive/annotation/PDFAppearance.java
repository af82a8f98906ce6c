package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an appearance dictionary. */
public class PDFAppearance extends PDFObject {
}
