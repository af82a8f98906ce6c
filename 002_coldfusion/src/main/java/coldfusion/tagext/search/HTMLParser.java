/*
 * Parses the file once in the constructor with the Swing HTML parser, routing the callbacks into a
 * title buffer and a text buffer and catching the meta description; the getters only read those
 * results. The file is read as UTF-8, and the last parse argument true makes the parser ignore any
 * charset the page declares.
 */
package coldfusion.tagext.search;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The text of an HTML file for the index: its title, its visible text and a summary (the meta
 * description, else the start of the text).
 */
public class HTMLParser {
    private static final int SUMMARY_LENGTH = 250;

    private final StringBuilder text = new StringBuilder();
    private final StringBuilder title = new StringBuilder();
    private String description;

    public HTMLParser(String file) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            new ParserDelegator().parse(in, new HTMLEditorKit.ParserCallback() {
                // inTitle sends text to the title buffer; skip drops text inside script and style
                // elements.
                private boolean inTitle, skip;

                public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                    if (t == HTML.Tag.TITLE)
                        inTitle = true;
                    else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE)
                        skip = true;
                }

                public void handleEndTag(HTML.Tag t, int pos) {
                    if (t == HTML.Tag.TITLE)
                        inTitle = false;
                    else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE)
                        skip = false;
                }

                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                    // The Swing parser reports meta as a simple tag. String.valueOf turns a
                    // missing name into "null", which never equals description; with several
                    // description tags the last one wins.
                    if (t == HTML.Tag.META && "description".equalsIgnoreCase(String.valueOf(a.getAttribute(HTML.Attribute.NAME))))
                        description = (String) a.getAttribute(HTML.Attribute.CONTENT);
                }

                public void handleText(char[] data, int pos) {
                    if (inTitle)
                        title.append(data);
                    else if (!skip)
                        text.append(text.length() > 0 ? " " : "").append(data);
                }
            }, true);
        }
    }

    public String getText() {
        return text.toString();
    }

    public String getTitle() {
        // Trimmed because the title text keeps the whitespace around it.
        return title.toString().trim();
    }

    public String getSummary() {
        if (description != null)
            return description;
        // Without a description the summary is the first 250 characters of the text: a
        // 600-character text yields characters 0 to 249, and a text of 250 or fewer is returned
        // whole.
        return text.length() <= SUMMARY_LENGTH ? text.toString() : text.substring(0, SUMMARY_LENGTH);
    }
}
