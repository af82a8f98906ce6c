/*
 * Base exception for chart errors; the subclasses in GraphCommon use the no-argument constructor
 * and keep their own detail fields.
 */
package coldfusion.graph;

import coldfusion.runtime.ApplicationException;

/** Base of the errors in a chart's settings or data. */
public class GraphException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public GraphException() {
        super();
    }

    public GraphException(Throwable rootCause) {
        super(rootCause);
    }
}
