package com.adobe.internal.pdftoolkit.services.pdfa;

/** Stand-in for the maker's PDF toolkit (not served by any registry): PDF/A errors of one kind. */
public class PDFAErrorSetAnnotation extends PDFAErrorSet {
}
