package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the embedded files by name. */
public class PDFNamedEmbeddedFiles {
    private final PDEmbeddedFilesNameTreeNode files;

    PDFNamedEmbeddedFiles(PDEmbeddedFilesNameTreeNode files) {
        this.files = files;
    }

    public void addEntry(ASString name, PDFFileSpecification spec) {
        try {
            Map<String, PDComplexFileSpecification> names = new HashMap<>(files.getNames() == null ? Map.of() : files.getNames());
            names.put(name.asString(), spec.getPDFileSpecification());
            files.setNames(names);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
