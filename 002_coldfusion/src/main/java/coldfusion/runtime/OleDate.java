/*
 * Only the output pattern differs from OleDateTime; the stored instant keeps its time of day,
 * which toString hides.
 */
package coldfusion.runtime;

import java.util.Date;

/** A date without its time, as CreateODBCDate gives it: {d 'yyyy-mm-dd'}. */
public class OleDate extends OleDateTime {
    private static final long serialVersionUID = 1L;

    public OleDate(Date date) {
        super(date);
    }

    protected String getPattern() {
        return "'{d '''yyyy-MM-dd'''}'";
    }
}
