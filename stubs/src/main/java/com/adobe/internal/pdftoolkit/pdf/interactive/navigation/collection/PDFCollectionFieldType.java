package com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the type of a portfolio field. */
public enum PDFCollectionFieldType {
    number, text
}
