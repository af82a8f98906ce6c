package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the images found on pages, by name. */
public class PDFXObjectImageWithLocationMap {
    private final Map<ASName, PDFXObjectImageWithLocation> images = new LinkedHashMap<>();

    public void put(ASName name, PDFXObjectImageWithLocation image) {
        images.put(name, image);
    }

    public Set<ASName> keySet() {
        return images.keySet();
    }

    public PDFXObjectImageWithLocation get(ASName name) {
        return images.get(name);
    }
}
