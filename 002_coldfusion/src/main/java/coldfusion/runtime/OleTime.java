/*
 * Only the output pattern differs from OleDateTime; the date part stays in the value and toString
 * hides it.
 */
package coldfusion.runtime;

import java.util.Date;

/** A time of day, as CreateODBCTime gives it: {t 'hh:mm:ss'}. */
public class OleTime extends OleDateTime {
    private static final long serialVersionUID = 1L;

    public OleTime(Date date) {
        super(date);
    }

    protected String getPattern() {
        return "'{t '''HH:mm:ss'''}'";
    }
}
