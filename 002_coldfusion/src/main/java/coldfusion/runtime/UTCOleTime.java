/*
 * Behaves as OleTime, except that getTimeZone gives the UTC zone shared from UTCOleDateTime.
 */
package coldfusion.runtime;

import java.util.Date;
import java.util.TimeZone;

/** The time of a UTC date-time: {t 'hh:mm:ss'} in UTC. */
public class UTCOleTime extends OleTime {
    private static final long serialVersionUID = 1L;

    public UTCOleTime(Date date) {
        super(date);
    }

    protected TimeZone getTimeZone() {
        return UTCOleDateTime.UTC;
    }
}
