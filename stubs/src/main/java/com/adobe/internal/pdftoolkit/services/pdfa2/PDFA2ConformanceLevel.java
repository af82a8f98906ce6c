package com.adobe.internal.pdftoolkit.services.pdfa2;

/** Stand-in for a constant set of the maker's PDF toolkit (not served by any registry). */
public enum PDFA2ConformanceLevel {
    Level_2b, Level_3b
}
