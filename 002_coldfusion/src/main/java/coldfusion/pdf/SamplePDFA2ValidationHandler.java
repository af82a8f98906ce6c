/*
 * Holds a single error flag that starts false and is read through errorsFound.
 */
package coldfusion.pdf;

/** Collects whether a PDF/A-2 or PDF/A-3 validation found errors. */
public class SamplePDFA2ValidationHandler {
    private boolean errorsFound = false;

    public boolean errorsFound() {
        return errorsFound;
    }
}
