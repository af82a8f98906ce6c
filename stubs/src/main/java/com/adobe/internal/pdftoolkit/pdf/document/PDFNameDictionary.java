package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the catalog's Names dictionary. */
public class PDFNameDictionary {
    private final PDFDocument document;
    private final COSDictionary names;

    PDFNameDictionary(PDFDocument document, COSDictionary names) {
        this.document = document;
        this.names = names;
    }

    public PDFNamedJavaScripts getNamedJavaScripts() {
        COSDictionary js = names.getCOSDictionary(COSName.JAVA_SCRIPT);
        return js == null ? null : new PDFNamedJavaScripts(js);
    }

    public void removeNamedJavaScripts() {
        names.removeItem(COSName.JAVA_SCRIPT);
    }

    public void removeNamedEmbeddedFiles() {
        names.removeItem(COSName.EMBEDDED_FILES);
    }

    public PDFNamedEmbeddedFiles procureNamedEmbeddedFiles() {
        PDDocumentNameDictionary dictionary = new PDDocumentNameDictionary(document.getPDDocument().getDocumentCatalog(), names);
        PDEmbeddedFilesNameTreeNode files = dictionary.getEmbeddedFiles();
        if (files == null) {
            files = new PDEmbeddedFilesNameTreeNode();
            files.setNames(new java.util.HashMap<>());
            dictionary.setEmbeddedFiles(files);
        }
        return new PDFNamedEmbeddedFiles(files);
    }
}
