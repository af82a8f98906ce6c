package com.adobe.internal.pdftoolkit.core.cos;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a name. */
public class CosName extends CosObject {
    public CosName(COSName name) {
        super(name);
    }

    public ASName nameValue() {
        return ASName.create(((COSName) base).getName());
    }
}
