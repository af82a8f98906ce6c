package com.adobe.internal.pdftoolkit.services.rcg;

/** Stand-in for a constant set of the maker's PDF toolkit (not served by any registry). */
public enum RCGOverflowMode {
    Auto, ShrinkToFit
}
