/*
 * A checker passes each finding to collectValidationResult, reads the findings back through
 * getValidationResult, and calls reset before the next page.
 */
package coldfusion.compiler.validation;

import java.util.Collection;

/**
 * Receives the findings of a code check (CFMLCodeValidator): it may throw the first one or keep
 * them all.
 */
public interface ValidationResultCollector {
    void collectValidationResult(CFMLValidationException ex);

    /** Forgets the findings of the page checked before. */
    void reset();

    Collection getValidationResult();
}
