package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFPortableCollection;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageLabels;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document catalog. */
public class PDFCatalog {
    private final PDFDocument document;

    PDFCatalog(PDFDocument document) {
        this.document = document;
    }

    public String getLang() {
        return document.getPDDocument().getDocumentCatalog().getLanguage();
    }

    /** The page layout, or null when the catalog names none. */
    public PDFPageLayout getPageLayout() {
        COSName layout = document.getPDDocument().getDocumentCatalog().getCOSObject().getCOSName(COSName.PAGE_LAYOUT);
        return layout == null ? null : new PDFPageLayout(ASName.create(layout.getName()));
    }

    public PDFPageTree getPages() {
        return document.requirePages();
    }

    public void setCollection(PDFPortableCollection collection) {
        document.getPDDocument().getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Collection"), collection.getCOSObject());
    }

    /** The portfolio dictionary, or null. */
    public Object getCollection() {
        return document.getPDDocument().getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("Collection"));
    }

    public PDFInteractiveForm getInteractiveForm() {
        return document.getInteractiveForm();
    }

    public PDFInteractiveForm procureInteractiveForm() {
        PDDocumentCatalog catalog = document.getPDDocument().getDocumentCatalog();
        if (catalog.getAcroForm() == null)
            catalog.setAcroForm(new PDAcroForm(document.getPDDocument()));
        return document.getInteractiveForm();
    }

    /** The page labels, or null. */
    public PDFPageLabels getPageLabels() {
        try {
            PDPageLabels labels = document.getPDDocument().getDocumentCatalog().getPageLabels();
            return labels == null ? null : new PDFPageLabels(labels, document.getPDDocument().getNumberOfPages());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /**
     * The argument is ignored in this stub: the catalog's Metadata entry is only removed, whereas
     * the toolkit stores the given metadata.
     */
    public void setMetadata(Object metadata) {
        document.getPDDocument().getDocumentCatalog().getCOSObject().removeItem(COSName.METADATA);
    }

    /**
     * The argument is ignored in this stub: the catalog's OpenAction entry is only removed,
     * whereas the toolkit sets the given action.
     */
    public void setOpenAction(Object action) {
        document.getPDDocument().getDocumentCatalog().getCOSObject().removeItem(COSName.OPEN_ACTION);
    }

    /** The Names dictionary, or null. */
    public PDFNameDictionary getNameDictionary() {
        COSDictionary names = document.getPDDocument().getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.NAMES);
        return names == null ? null : new PDFNameDictionary(document, names);
    }

    /** The Names dictionary, made when there is none. */
    public PDFNameDictionary procureNameDictionary() {
        COSDictionary catalog = document.getPDDocument().getDocumentCatalog().getCOSObject();
        if (catalog.getCOSDictionary(COSName.NAMES) == null)
            catalog.setItem(COSName.NAMES, new COSDictionary());
        return getNameDictionary();
    }

    /** A page layout name. */
    public static class PDFPageLayout {
        private final ASName name;

        PDFPageLayout(ASName name) {
            this.name = name;
        }

        public ASName getName() {
            return name;
        }
    }
}
