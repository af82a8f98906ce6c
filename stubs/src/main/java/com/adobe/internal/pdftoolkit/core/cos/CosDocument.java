package com.adobe.internal.pdftoolkit.core.cos;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the objects of a document. */
public class CosDocument {
    private final List<COSObject> objects;

    public CosDocument(COSDocument document) {
        objects = document == null ? new ArrayList<>() : new ArrayList<>(document.getXrefTable().keySet().stream()
                .map(document::getObjectFromPool).collect(Collectors.toList()));
    }

    public int getNumObjects() {
        return objects.size();
    }

    public CosObject getIndirectObjectByNumber(int i) {
        return CosObject.wrap(objects.get(i).getObject());
    }

    public Options getOptions() {
        return new Options();
    }

    /** The options a document was opened with. */
    public static class Options {
        public PDFFontSet getFontSet() {
            return null;
        }

        public Locale getDocLocale() {
            return Locale.getDefault();
        }
    }
}
