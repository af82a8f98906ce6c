package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.types.ASString;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document-level scripts by name. */
public class PDFNamedJavaScripts {
    private final COSDictionary names;

    public PDFNamedJavaScripts(COSDictionary names) {
        this.names = names;
    }

    /** Removes the named script from a flat Names array. */
    public void removeEntry(ASString name) {
        COSArray array = names.getCOSArray(COSName.NAMES);
        if (array == null)
            return;
        for (int i = 0; i + 1 < array.size(); i += 2) {
            if (array.getObject(i) instanceof COSString && ((COSString) array.getObject(i)).getString().equals(name.asString())) {
                array.remove(i + 1);
                array.remove(i);
                return;
            }
        }
    }
}
