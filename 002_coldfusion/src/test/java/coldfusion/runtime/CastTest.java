/*
 * Tests Cast's static conversions of untyped values to boolean, number, string, date and struct.
 * It checks the value each one gives and the exception type each one throws when it refuses.
 * OleDateTime's parser and the OLE day-number form of dates are checked beside them. The date
 * helper builds the expected Date values, and LocaleTest uses it too.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The CFML conversions of untyped values, and what they refuse. */
class CastTest {

    @Test
    void booleansAndNumbers() {
        // Surrounding spaces are trimmed. The words yes and no are read as booleans, and a nonzero
        // numeric string counts as true.
        assertTrue(Cast._boolean(" Yes "));
        assertFalse(Cast._boolean("no"));
        assertTrue(Cast._boolean("2"));
        assertFalse(Cast._boolean(Double.valueOf(0)));
        assertThrows(Cast.BooleanStringConversionException.class, () -> Cast._boolean("maybe"));
        assertThrows(Cast.BooleanConversionException.class, () -> Cast._boolean(new Object()));

        assertEquals(12.5, Cast._double(" 12.5 "));
        // The exponent form is accepted: 1e3 is read as 1000.
        assertEquals(1000, Cast._int("1e3"));
        // The string "true" converts to the number 1.
        assertEquals(1, Cast._double("true"));
        // The conversion rounds: 2.6 becomes 3, not 2.
        assertEquals(3, Cast._int(Double.valueOf(2.6)));
        // a number that cannot be read is a NumberFormatException, as number readers expect
        NumberFormatException e = assertThrows(NumberFormatException.class, () -> Cast._double("12abc"));
        // The same exception is both a NumberFormatException and Cast's own
        // NumberConversionException.
        assertTrue(e instanceof Cast.NumberConversionException);
        // 3000000000 is larger than the int maximum of 2147483647, so _int refuses it.
        assertThrows(Cast.NumberConversionException.class, () -> Cast._int("3000000000"));
    }

    @Test
    void strings() {
        // A whole-number double is printed without ".0", while 0.5 keeps its fraction.
        assertEquals("3", Cast._String(Double.valueOf(3.0)));
        assertEquals("0.5", Cast._String(Double.valueOf(0.5)));
        // null converts to the empty string, not to "null".
        assertEquals("", Cast._String(null));
        // An array has no string form.
        assertThrows(Cast.StringConversionException.class, () -> Cast._String(new Array()));
        Date d = date(2024, 3, 14, 22, 30, 0);
        // A Date prints in the {ts ...} form with seconds, and an OleDate prints in the {d ...}
        // form with no time.
        assertEquals("{ts '2024-03-14 22:30:00'}", Cast._String(d));
        assertEquals("{d '2024-03-14'}", new OleDate(d).toString());
    }

    @Test
    void datesFromStrings() {
        Date expected = date(2024, 3, 14, 22, 30, 0);
        assertEquals(expected, Cast._Date("3/14/2024 10:30 PM"));
        assertEquals(expected, Cast._Date("March 14, 2024 22:30"));
        assertEquals(expected, Cast._Date("{ts '2024-03-14 22:30:00'}"));
        assertEquals(date(2024, 3, 14, 0, 0, 0), Cast._Date("14 Mar 2024"));
        // The two-digit year 29 is read as a year in the 2000s.
        assertEquals(date(2029, 1, 2, 0, 0, 0), Cast._Date("1/2/29"));
        // parseCrazyDate returns null for a day the month does not have, and _Date turns that into
        // a DateConversionException.
        assertNull(OleDateTime.parseCrazyDate("2/30/2024"));
        assertThrows(Cast.DateConversionException.class, () -> Cast._Date("2/30/2024"));
        assertThrows(Cast.DateConversionException.class, () -> Cast._Date("next tuesday"));
    }

    @Test
    void datesAsDayNumbers() {
        // OLE day numbers: day 2 is 1 January 1900, the fraction is the time of day
        assertEquals(2.0, Cast._double(date(1900, 1, 1, 0, 0, 0)));
        // Adding 0.5 to the day number adds twelve hours, so 6:00 becomes 18:00 on the same day.
        assertEquals(date(2024, 3, 14, 18, 0, 0), Cast._Date(Cast._double(date(2024, 3, 14, 6, 0, 0)) + 0.5));
        // Adding 1 to a leap day gives the first of the next month, so day numbers follow the real
        // lengths of months.
        assertEquals(date(2024, 3, 1, 0, 0, 0), Cast._Date(Cast._double(date(2024, 2, 29, 0, 0, 0)) + 1));
    }

    @Test
    void exceptionsAsStructs() {
        // The value 13 lies outside the range 1 to 12.
        IllegalNumRangeException e = new IllegalNumRangeException(13, 1, 12);
        // The resulting map is read with "type", "VALUE" and "Message", so its keys do not depend
        // on case.
        Map m = Cast._Map(e);
        assertEquals("Expression", m.get("type"));
        assertEquals(13, m.get("VALUE"));
        assertEquals(e.getMessage(), m.get("Message"));
        assertTrue(e.getMessage().contains("13"));
        assertThrows(Cast.StructConversionException.class, () -> Cast._Map("a"));
    }

    static Date date(int y, int m, int d, int h, int min, int s) {
        // clear() sets every field to zero, milliseconds included. Without it, the current time's
        // milliseconds would stop the Date equal to a parsed one.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        return c.getTime();
    }
}
