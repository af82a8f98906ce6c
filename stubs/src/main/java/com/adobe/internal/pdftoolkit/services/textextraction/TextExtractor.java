package com.adobe.internal.pdftoolkit.services.textextraction;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.core.types.ASCoordinate;
import com.adobe.internal.pdftoolkit.core.types.ASQuad;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** Stand-in for the maker's PDF toolkit (not served by any registry): finds the words of a document with PDFBox's text stripper, in content order. */
public class TextExtractor {
    private final PDFDocument document;
    private final boolean sortByPosition;

    protected TextExtractor(PDFDocument document, boolean sortByPosition) {
        this.document = document;
        this.sortByPosition = sortByPosition;
    }

    /**
     * Both factories ignore fontSet and options in this stub, so no option reaches the PDFBox
     * stripper and words always come in content order, while the toolkit's extractor applies the
     * options it is given.
     */
    public static TextExtractor newInstance(PDFDocument document, PDFFontSet fontSet) {
        return new TextExtractor(document, false);
    }

    public static TextExtractor newInstance(PDFDocument document, PDFFontSet fontSet, TextExtractionOptions options) {
        return new TextExtractor(document, false);
    }

    /** The words of every page. */
    public WordsIterator getWordsIterator() {
        return new WordsIterator(words(1, document.getPDDocument().getNumberOfPages()));
    }

    /** The words of one page; index counts from 0. */
    public WordsIterator getWordsIterator(PDFPage page, int index) {
        return new WordsIterator(words(index + 1, index + 1));
    }

    private List<Word> words(int first, int last) {
        List<Word> words = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                protected void writeString(String text, List<TextPosition> positions) {
                    List<TextPosition> current = new ArrayList<>();
                    for (TextPosition p : positions) {
                        if (p.getUnicode().isBlank()) {
                            add(current);
                        } else {
                            current.add(p);
                        }
                    }
                    add(current);
                }

                private void add(List<TextPosition> chars) {
                    if (chars.isEmpty())
                        return;
                    StringBuilder text = new StringBuilder();
                    float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE, bottom = Float.MAX_VALUE;
                    float pageHeight = getCurrentPage().getMediaBox().getHeight();
                    for (TextPosition p : chars) {
                        text.append(p.getUnicode());
                        left = Math.min(left, p.getXDirAdj());
                        right = Math.max(right, p.getXDirAdj() + p.getWidthDirAdj());
                        bottom = Math.min(bottom, pageHeight - p.getYDirAdj());
                        top = Math.max(top, pageHeight - p.getYDirAdj() + p.getHeightDir());
                    }
                    words.add(new Word(text.toString(), getCurrentPageNo(), Collections.singletonList(
                            new ASQuad(new ASCoordinate(left, top), new ASCoordinate(right, top), new ASCoordinate(left, bottom),
                                    new ASCoordinate(right, bottom)))));
                    chars.clear();
                }
            };
            stripper.setSortByPosition(sortByPosition);
            stripper.setStartPage(first);
            stripper.setEndPage(last);
            stripper.getText(document.getPDDocument());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
        return words;
    }
}
