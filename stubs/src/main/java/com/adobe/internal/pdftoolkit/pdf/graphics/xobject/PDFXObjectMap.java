package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the named XObjects of a resource dictionary. */
public class PDFXObjectMap {
    private final PDFDocument document;
    private final PDResources resources;

    public PDFXObjectMap(PDFDocument document, PDResources resources) {
        this.document = document;
        this.resources = resources;
    }

    public Set<ASName> keySet() {
        Set<ASName> keys = new LinkedHashSet<>();
        for (COSName name : resources.getXObjectNames())
            keys.add(ASName.create(name.getName()));
        return keys;
    }

    public PDFXObject get(ASName name) {
        COSDictionary xobjects = resources.getCOSObject().getCOSDictionary(COSName.XOBJECT);
        COSBase stream = xobjects == null ? null : xobjects.getDictionaryObject(COSName.getPDFName(name.asString()));
        return stream instanceof COSStream ? PDFXObject.getInstance((COSStream) stream) : null;
    }

    public void set(ASName name, PDFXObjectImage image) {
        COSDictionary xobjects = resources.getCOSObject().getCOSDictionary(COSName.XOBJECT);
        xobjects.setItem(COSName.getPDFName(name.asString()), image.getCOSStream());
    }
}
