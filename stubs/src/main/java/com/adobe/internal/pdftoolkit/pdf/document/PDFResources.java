package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectMap;
import org.apache.pdfbox.pdmodel.PDResources;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the resources of a page. */
public class PDFResources extends PDFObject {
    private final PDFDocument document;
    private final PDResources resources;

    public PDFResources(PDFDocument document, PDResources resources) {
        this.document = document;
        this.resources = resources;
    }

    /** The named XObjects, or null when the page has no resources. */
    public PDFXObjectMap getXObjectMap() {
        return resources == null ? null : new PDFXObjectMap(document, resources);
    }
}
