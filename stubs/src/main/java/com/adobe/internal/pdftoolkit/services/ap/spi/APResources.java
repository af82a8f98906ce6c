package com.adobe.internal.pdftoolkit.services.ap.spi;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.util.Locale;

/** Stand-in for the maker's PDF toolkit (not served by any registry): fonts and locale for making appearances. */
public class APResources {
    public APResources(PDFFontSet fontSet, Locale locale, Object extra) {
    }
}
