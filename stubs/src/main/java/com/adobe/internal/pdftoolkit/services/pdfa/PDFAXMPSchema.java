package com.adobe.internal.pdftoolkit.services.pdfa;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class PDFAXMPSchema {
}
