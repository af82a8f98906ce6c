package com.adobe.internal.pdftoolkit.services.pdfa2;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class PDFA2ConversionOptions {
}
