package com.adobe.internal.pdftoolkit.services.pdfa;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the PDF/A errors found in one part of a document. */
public class PDFAErrorSet {
    private final Set<Object> errors = new HashSet<>();

    public void add(Object error) {
        errors.add(error);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Set<Object> getErrors() {
        return errors;
    }
}
