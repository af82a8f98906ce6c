package com.adobe.internal.pdftoolkit.pdf.document;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a name or number tree. */
public class PDFTree {
    /** A tree entry. */
    public static class Entry {
        private final Object key, value;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
