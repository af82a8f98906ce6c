package com.adobe.internal.pdftoolkit.pdf.document;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a PDF version such as 1.7. */
public class PDFVersion {
    private final float value;

    private PDFVersion(float value) {
        this.value = value;
    }

    /** A version such as "1.7"; null when it isn't a PDF version. */
    public static PDFVersion getSupportedInstance(String version) {
        try {
            float v = Float.parseFloat(version.trim());
            return v >= 1.0f && v <= 2.0f ? new PDFVersion(v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public float getValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
