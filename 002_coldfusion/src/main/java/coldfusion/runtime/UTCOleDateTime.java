/*
 * Behaves as OleDateTime but answers UTC from getTimeZone; this single UTC zone object is also
 * used by UTCOleDate and UTCOleTime.
 */
package coldfusion.runtime;

import java.util.Date;
import java.util.TimeZone;

/** A date-time kept in UTC (DateConvert "local2utc"): shown and counted in UTC. */
public class UTCOleDateTime extends OleDateTime {
    private static final long serialVersionUID = 1L;
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public UTCOleDateTime(Date date) {
        super(date);
    }

    protected TimeZone getTimeZone() {
        return UTC;
    }
}
