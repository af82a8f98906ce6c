package com.adobe.internal.xmp.options;

/** Stand-in for a class of the maker's XMP library (not served by any registry). */
public class PropertyOptions {
}
