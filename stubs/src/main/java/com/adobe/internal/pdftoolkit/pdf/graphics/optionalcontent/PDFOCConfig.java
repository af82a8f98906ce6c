package com.adobe.internal.pdftoolkit.pdf.graphics.optionalcontent;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class PDFOCConfig {
}
