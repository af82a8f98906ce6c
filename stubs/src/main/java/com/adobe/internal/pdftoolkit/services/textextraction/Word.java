package com.adobe.internal.pdftoolkit.services.textextraction;

import com.adobe.internal.pdftoolkit.core.types.ASQuad;
import java.util.List;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a word found on a page, with its page number (from 1) and bounding quads. */
public class Word {
    private final String text;
    private final int pageNumber;
    private final List<ASQuad> quads;

    public Word(String text, int pageNumber, List<ASQuad> quads) {
        this.text = text;
        this.pageNumber = pageNumber;
        this.quads = quads;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public List<ASQuad> getBoundingQuads() {
        return quads;
    }

    public String toString() {
        return text;
    }
}
