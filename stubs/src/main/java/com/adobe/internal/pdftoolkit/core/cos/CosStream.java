package com.adobe.internal.pdftoolkit.core.cos;

import org.apache.pdfbox.cos.COSStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a stream. */
public class CosStream extends CosDictionary {
    public CosStream(COSStream stream) {
        super(stream);
    }

    public COSStream getCOSStream() {
        return (COSStream) base;
    }
}
