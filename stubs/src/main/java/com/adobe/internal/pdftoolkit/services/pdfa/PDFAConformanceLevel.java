package com.adobe.internal.pdftoolkit.services.pdfa;

/** Stand-in for a constant set of the maker's PDF toolkit (not served by any registry). */
public enum PDFAConformanceLevel {
    Level_1b
}
