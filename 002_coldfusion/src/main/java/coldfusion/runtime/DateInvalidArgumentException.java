/*
 * Carries the month, day and year of the rejected date in public fields, for example day 31 of
 * month 4.
 */
package coldfusion.runtime;

/** The day does not exist in the given month and year. */
public class DateInvalidArgumentException extends ExpressionException {
    public int month;
    public int day;
    public int year;

    public DateInvalidArgumentException(int month, int day, int year) {
        this.month = month;
        this.day = day;
        this.year = year;
    }
}
