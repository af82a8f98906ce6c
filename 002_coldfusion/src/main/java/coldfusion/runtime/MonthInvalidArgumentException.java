/*
 * The rejected month, with its day and year, sits in public fields that NeoException's text lookup
 * fills in as {month}, {day} and {year}.
 */
package coldfusion.runtime;

/** The month is not between 1 and 12. */
public class MonthInvalidArgumentException extends ExpressionException {
    public int month;
    public int day;
    public int year;

    public MonthInvalidArgumentException(int month, int day, int year) {
        this.month = month;
        this.day = day;
        this.year = year;
    }
}
