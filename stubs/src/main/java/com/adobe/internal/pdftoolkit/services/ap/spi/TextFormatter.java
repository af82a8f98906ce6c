package com.adobe.internal.pdftoolkit.services.ap.spi;

/** Stand-in for an interface of the maker's PDF toolkit (not served by any registry). */
public interface TextFormatter {
}
