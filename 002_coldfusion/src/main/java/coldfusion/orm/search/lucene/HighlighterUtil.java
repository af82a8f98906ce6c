/*
 * Runs Lucene's Highlighter over one field's text. QueryScorer scores the text by the query's
 * terms for the given field, SimpleFragmenter cuts it into pieces of about fragmentSize
 * characters, and up to fragmentNumber of the best-scoring pieces are returned.
 */
package coldfusion.orm.search.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * The best fragments of a field's text for a query, the query's terms marked with <b> and </b>.
 */
public class HighlighterUtil {

    public String[] getFragmentsWithHighlightedTerms(Analyzer analyzer, Query query, String fieldName, String fieldValue,
            int fragmentNumber, int fragmentSize) throws IOException {
        Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(), new QueryScorer(query, fieldName));
        highlighter.setTextFragmenter(new SimpleFragmenter(fragmentSize));
        try {
            return highlighter.getBestFragments(analyzer, fieldName, fieldValue, fragmentNumber);
        } catch (InvalidTokenOffsetsException e) {
            throw new IOException(e);
        }
    }
}
