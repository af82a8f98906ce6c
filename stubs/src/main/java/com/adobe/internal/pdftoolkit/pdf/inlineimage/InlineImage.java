package com.adobe.internal.pdftoolkit.pdf.inlineimage;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class InlineImage {
}
