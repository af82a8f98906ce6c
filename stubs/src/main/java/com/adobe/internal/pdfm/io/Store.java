package com.adobe.internal.pdfm.io;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): where a document's bytes are kept. */
public class Store {
}
