/*
 * Behaves as OleDate, except that getTimeZone gives the UTC zone shared from UTCOleDateTime.
 */
package coldfusion.runtime;

import java.util.Date;
import java.util.TimeZone;

/** The date of a UTC date-time: {d 'yyyy-mm-dd'} in UTC. */
public class UTCOleDate extends OleDate {
    private static final long serialVersionUID = 1L;

    public UTCOleDate(Date date) {
        super(date);
    }

    protected TimeZone getTimeZone() {
        return UTCOleDateTime.UTC;
    }
}
