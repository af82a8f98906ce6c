/*
 * Base class of every search error in this package; subclasses inherit getType, so they all report
 * the same cfcatch type.
 */
package coldfusion.tagext.search;

import coldfusion.runtime.ApplicationException;

/** An error of the search engine (cfindex, cfsearch, cfcollection); cfcatch type "SearchEngine". */
public class SearchEngineException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public SearchEngineException() {
    }

    public SearchEngineException(Throwable cause) {
        super(cause);
    }

    public String getType() {
        return "SearchEngine";
    }
}
