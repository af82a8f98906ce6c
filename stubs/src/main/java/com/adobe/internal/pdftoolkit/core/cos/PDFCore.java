package com.adobe.internal.pdftoolkit.core.cos;

/** Stand-in for the maker's PDF toolkit (not served by any registry). */
public class PDFCore {
}
