package com.adobe.internal.pdftoolkit.core.fontset;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a class of the maker's PDF toolkit (not served by any registry): the fonts a
 * document may use, by name. The PDF work is handed to PDFBox, which finds its own fonts.
 */
public class PDFFontSet {
    private final Map<Object, Object> fonts = new LinkedHashMap<>();

    public PDFFontSet(Map<?, ?> fonts) {
        if (fonts != null)
            this.fonts.putAll(fonts);
    }

    public String toString() {
        return fonts.toString();
    }
}
