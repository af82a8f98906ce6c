package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.types.ASDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document information dictionary. */
public class PDFDocumentInfo {
    private static final Set<String> STANDARD = new HashSet<>(Arrays.asList("Title", "Author", "Subject", "Keywords",
            "Creator", "Producer", "CreationDate", "ModDate", "Trapped"));
    private final PDDocumentInformation info;

    PDFDocumentInfo(PDFDocument document) {
        info = document.getPDDocument().getDocumentInformation();
    }

    private PDFDocumentInfo(PDDocumentInformation info) {
        this.info = info;
    }

    public static PDFDocumentInfo newInstance(PDFDocument document) {
        return new PDFDocumentInfo(new PDDocumentInformation());
    }

    PDDocumentInformation getPDDocumentInformation() {
        return info;
    }

    public String getTitle() {
        return info.getTitle();
    }

    public String getAuthor() {
        return info.getAuthor();
    }

    public String getSubject() {
        return info.getSubject();
    }

    public String getKeywords() {
        return info.getKeywords();
    }

    public String getCreator() {
        return info.getCreator();
    }

    public String getProducer() {
        return info.getProducer();
    }

    public String getTrapped() {
        return info.getTrapped();
    }

    public ASDate getCreationDate() {
        return info.getCreationDate() == null ? null : new ASDate(info.getCreationDate());
    }

    public ASDate getModificationDate() {
        return info.getModificationDate() == null ? null : new ASDate(info.getModificationDate());
    }

    public void setCreationDate(ASDate date) {
        info.setCreationDate(date.asCalendar());
    }

    public void setModificationDate(ASDate date) {
        info.setModificationDate(date.asCalendar());
    }

    /** The entries beyond the standard ones, or null when there are none. */
    public Map<String, String> getCustomProperties() {
        Map<String, String> custom = new LinkedHashMap<>();
        for (String key : info.getMetadataKeys())
            if (!STANDARD.contains(key))
                custom.put(key, info.getCustomMetadataValue(key));
        return custom.isEmpty() ? null : custom;
    }
}
