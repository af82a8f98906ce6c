package com.adobe.internal.pdftoolkit.core.types;

import java.util.Calendar;
import java.util.Date;
import org.apache.pdfbox.util.DateConverter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFParseException;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a date, read from and shown as a PDF date string (D:YYYYMMDDHHmmSS). */
public class ASDate {
    private final Calendar calendar;

    public ASDate() {
        this(Calendar.getInstance());
    }

    public ASDate(Calendar calendar) {
        this.calendar = calendar;
    }

    public ASDate(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    /** A PDF date string, or a date in the JVM's default format; anything else is a PDFParseException. */
    public ASDate(String date) {
        Calendar parsed = DateConverter.toCalendar(date);
        if (parsed == null) {
            try {
                parsed = Calendar.getInstance();
                parsed.setTime(java.text.DateFormat.getDateTimeInstance().parse(date));
            } catch (java.text.ParseException e) {
                throw new PDFParseException("Invalid date: " + date, e);
            }
        }
        calendar = parsed;
    }

    public Calendar asCalendar() {
        return calendar;
    }

    public Date asDate() {
        return calendar.getTime();
    }

    public String toString() {
        return DateConverter.toString(calendar);
    }
}
