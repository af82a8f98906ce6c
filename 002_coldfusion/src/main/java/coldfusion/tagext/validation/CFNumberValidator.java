/*
 * A value passes when Cast._double reads it and it lies within whichever bounds were set.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.Cast;

/** A number, optionally within bounds; an exclusive bound itself is outside. */
public class CFNumberValidator extends CFTypeValidator {

    /**
     * A null bound leaves that side open; each setter fixes its bound and whether that bound is
     * exclusive.
     */
    private Double lower, upper;
    private boolean lowerExclusive, upperExclusive;

    public void setLowerBound(boolean exclusive, double min) {
        lowerExclusive = exclusive;
        lower = min;
    }

    public void setUpperBound(boolean exclusive, double max) {
        upperExclusive = exclusive;
        upper = max;
    }

    public void validate(Object value) throws CFTypeValidationException {
        double d;
        try {
            d = Cast._double(value);
        } catch (RuntimeException e) {
            throw new CFTypeValidationException("numeric", value);
        }
        // With a lower bound of 0 that is exclusive, 0 fails as range and 0.5 passes; with an
        // inclusive bound, 0 passes.
        if (lower != null && (lowerExclusive ? d <= lower : d < lower)) throw new CFTypeValidationException("range", value);
        if (upper != null && (upperExclusive ? d >= upper : d > upper)) throw new CFTypeValidationException("range", value);
    }
}
