/*
 * Gets locales from the CFLocaleMgr singleton by their CFML name or by a Java-style tag, in either
 * case and with '_' or '-'. It then uses the returned CFLocale to format and parse dates and
 * numbers with CFML masks. CastTest.date builds the expected Date.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import java.util.Date;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** Dates and numbers written and read the way a locale does (the LS functions). */
class LocaleTest {

    @Test
    void namesMasksAndParsing() {
        CFLocaleMgr mgr = CFLocaleMgr.getMgr();
        CFLocale us = mgr.getCFLocale("English (US)");
        assertEquals(Locale.US, us.GetJavaLocaleObj());
        // "en_us" gives a locale equal to the one "English (US)" gives.
        assertEquals(us, mgr.getCFLocale("en_us"));
        assertThrows(CFLocaleMgrException.class, () -> mgr.getCFLocale("Klingon (Space)"));

        Date d = CastTest.date(2024, 3, 14, 22, 5, 9);
        // "dddd" writes the full name of the day, and "yy" writes a two-digit year.
        assertEquals("Thursday, March 14, 24", us.FormatDate(d, "dddd, mmmm d, yy"));
        // "hh" with "tt" gives a 12-hour clock with PM, and "HH" gives 22 on the 24-hour clock.
        assertEquals("10:05:09 PM", us.FormatTime(d, "hh:mm:ss tt"));
        assertEquals("22:05", us.FormatTime(d, "HH:mm"));

        CFLocale de = mgr.getCFLocale("de-DE");
        assertEquals(d, de.ParseDateTime("14.03.2024 22:05:09"));
        // In German, '.' groups thousands and ',' marks the decimal, so "1.234,5" is 1234.5.
        assertEquals(1234.5, de.ParseNumber("1.234,5"));
        // In the mask ",9.99", the comma asks for grouping and "9.99" for two decimals, so the
        // trailing zero is kept.
        assertEquals("1.234,50", de.FormatNumber(1234.5, ",9.99"));
        // The mask "(9.99)" puts a negative number in parentheses and rounds it to two places.
        assertEquals("(3.14)", us.FormatNumber(-3.14159, "(9.99)"));
        assertFalse(de.IsDate("14/03/2024 abc"));
        // Month 13 does not exist, so parsing throws.
        assertThrows(CFLocaleBase.InvalidDateTimeException.class, () -> us.ParseDateTime("13/45/2024"));
        // Surrounding spaces do not stop a string from counting as only a number.
        assertTrue(CFLocaleBase.isNumberOnly(" 2024 "));
    }
}
