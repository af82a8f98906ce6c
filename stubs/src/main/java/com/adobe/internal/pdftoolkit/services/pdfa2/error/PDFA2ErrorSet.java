package com.adobe.internal.pdftoolkit.services.pdfa2.error;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the PDF/A-2 errors of one kind. */
public class PDFA2ErrorSet<T> {
    private final Set<T> errors = new HashSet<>();

    public void add(T error) {
        errors.add(error);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Set<T> getErrors() {
        return errors;
    }
}
