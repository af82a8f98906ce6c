package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a PDF string. */
public class ASString {
    private final String value;

    public ASString(String value) {
        this.value = value;
    }

    public ASString(byte[] value) {
        this.value = new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public String asString() {
        return value;
    }

    public String toString() {
        return value;
    }
}
