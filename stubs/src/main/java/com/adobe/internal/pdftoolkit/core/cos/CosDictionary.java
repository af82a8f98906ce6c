package com.adobe.internal.pdftoolkit.core.cos;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a dictionary. */
public class CosDictionary extends CosObject {
    public CosDictionary(COSDictionary dictionary) {
        super(dictionary);
    }

    public COSDictionary getCOSDictionary() {
        return (COSDictionary) base;
    }

    public CosDictionary getCosDictionary() {
        return this;
    }

    public CosObject get(ASName key) {
        return wrap(getCOSDictionary().getDictionaryObject(COSName.getPDFName(key.asString())));
    }

    public void remove(ASName key) {
        getCOSDictionary().removeItem(COSName.getPDFName(key.asString()));
    }
}
