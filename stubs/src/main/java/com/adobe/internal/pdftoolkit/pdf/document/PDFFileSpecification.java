package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionItem;
import java.nio.charset.StandardCharsets;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a file specification with its embedded file. */
public class PDFFileSpecification extends PDFObject {
    private final PDComplexFileSpecification spec;

    private PDFFileSpecification(PDComplexFileSpecification spec) {
        this.spec = spec;
    }

    public static PDFFileSpecification newInstance(PDFDocument document, byte[] name, PDFEmbeddedFile file) {
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        String fileName = new String(name, StandardCharsets.UTF_8);
        spec.setFile(fileName);
        spec.setFileUnicode(fileName);
        spec.setEmbeddedFile(file.getPDEmbeddedFile());
        spec.setEmbeddedFileUnicode(file.getPDEmbeddedFile());
        return new PDFFileSpecification(spec);
    }

    PDComplexFileSpecification getPDFileSpecification() {
        return spec;
    }

    public void setCollectionItem(PDFCollectionItem item) {
        spec.getCOSObject().setItem(org.apache.pdfbox.cos.COSName.getPDFName("CI"), item.getCOSObject());
    }
}
