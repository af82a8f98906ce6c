package coldfusion.tagext.search;

import coldfusion.tagext.GenericTag;

/** The cfsearch tag. Here it holds the error that the search helpers (SolrUtils) raise. */
public class SearchTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** The search failed on the server. */
    public static class SearchProblemException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        public String message;

        public SearchProblemException(String message) {
            this.message = message;
        }
    }
}
