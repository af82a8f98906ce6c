package com.adobe.internal.pdftoolkit.services.textextraction;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the maker's PDF toolkit (not served by any registry): walks the words found. */
public class WordsIterator implements Iterator<Word> {
    private final Iterator<Word> words;

    public WordsIterator(List<Word> words) {
        this.words = words.iterator();
    }

    public boolean hasNext() {
        return words.hasNext();
    }

    public Word next() {
        return words.next();
    }
}
