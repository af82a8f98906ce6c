package coldfusion.util;

import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DateInvalidArgumentException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateArgumentException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.IllegalNumRangeException;
import coldfusion.runtime.MonthInvalidArgumentException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UTCOleDateTime;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleDateFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleTimeFormatException;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.MailDateFormat;

public class DateUtils {

	public static final String ALLOWED_DATE_TIME = "'\"kKfFeEwWnNHMSLTzZXhmslt: dDmMyYgG-/";
	public static final String ALLOWED_DATE = "'\"kKfFeEwWhHmMsSdDmMyYgGzzZX-/ ";
	public static final String ALLOWED_TIME = "'\"kKfFeEwWnNHMSLTzZXhmslt: dDmMyYgG-/";	
	
	
	/**
	 * Calendar is mutable, so each thread gets its own. The calendar is non-lenient: out-of-range
	 * fields throw instead of rolling over, which createDate and createDateTime rely on to report
	 * bad input.
	 */
	private static ThreadLocal calendarTL = new ThreadLocal() {
		protected Object initialValue() {
			Calendar c = Calendar.getInstance();
			c.setLenient(false);
			return c;
		}
	};

	private static ThreadLocal UTCcalendarTL = new ThreadLocal() {
		protected Object initialValue() {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setLenient(false);
			return c;
		}
	};

	/// Returns the calendar of the current thread set to the given date.
	/// UTC dates use the thread's UTC calendar, all others the default-timezone calendar.
	public static Calendar getCalendar(java.util.Date d) {
		Calendar c = null;
		if(d instanceof UTCOleDateTime)
			c = (Calendar)UTCcalendarTL.get();
		else {
			c = (Calendar)calendarTL.get();
		}
		// The returned calendar is shared by every caller on this thread and is reset by the next
		// call. Read what is needed before calling another method here that uses it.
		c.setTime(d);
		return c ;
	}
	
	public static Calendar getUTCCalendar() {
		return (Calendar)UTCcalendarTL.get();
	}

	public static Calendar getDefaultCalendar() {
		return (Calendar)calendarTL.get();
	}


	// returns the given part of the date
	public static int getDatePart(String datepart, java.util.Date date) {
		Calendar calendar = getCalendar(date);
		// Calendar.MONTH is zero-based, and quarters have no Calendar field, so both are worked
		// out here. "ww" uses the custom week rule instead of Calendar.WEEK_OF_YEAR.
		if ("m".equalsIgnoreCase(datepart))
			return calendar.get(Calendar.MONTH) + 1;
		else if ("q".equalsIgnoreCase(datepart))
			return calendar.get(Calendar.MONTH) / 3 + 1;
		else if ("ww".equalsIgnoreCase(datepart)) {
			return getWeekOfYear(date, null);
		}

		return calendar.get(getDatePart(datepart));


	}

	public static int getWeekOfYear(java.util.Date date, String mask)	{
		Calendar calendar = Calendar.getInstance(Locale.US);
		// ISO weeks start on Monday, and week 1 is the first week with at least four days in the
		// new year. Early January can therefore return 52 or 53.
		if(mask!=null && mask.toLowerCase().equals("iso")) {
			calendar.setMinimalDaysInFirstWeek(4);
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTime(date);
			return calendar.get(Calendar.WEEK_OF_YEAR);
		}
		calendar.setLenient(false);
		calendar.setTime(date);
		int dow = calendar.get(Calendar.DAY_OF_WEEK);
		int dom = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);

		int woy = calendar.get(Calendar.WEEK_OF_YEAR);

		// With Locale.US weeks start on Sunday and the week holding 1 January is week 1, so
		// late-December days that share a week with the next 1 January can come back as week 1.
		// The branches below set the listed days to 53 instead, or to 54 for 31 December on a
		// Sunday in a leap year. dow runs from 1 = Sunday to 7 = Saturday.
		if(calendar.get(Calendar.MONTH) == Calendar.DECEMBER && dom >= 26)	{
			if(isLeapYear(year)) {
				// The week of year issue arises for leap year.
				if( (dom == 26) && (1<=dow) && (dow<=3))		
					woy = 53;
				else if( (dom == 27) && (1<=dow) && (dow<=4))		
					woy = 53;
				else if( (dom == 28) && (1<=dow) && (dow<=5))		
					woy = 53;
				else if( (dom == 29) && (1<=dow) && (dow<=6))		
					woy = 53;
				else if(dom == 30)		
					woy = 53;
				else if(dom == 31)		{
					if(dow == 1)		
						woy = 54;
					else 
						woy = 53;
				}
			} else {
				// The week of year issue arises for non-leap year.
				if( (dom == 26) && (1<=dow) && (dow<=2))		
					woy = 53;
				else if( (dom == 27) && (1<=dow) && (dow<=3))		
					woy = 53;
				else if( (dom == 28) && (1<=dow) && (dow<=4))		
					woy = 53;
				else if( (dom == 29) && (1<=dow) && (dow<=5))		
					woy = 53;
				else if( (dom == 30) && (1<=dow) && (dow<=6))		
					woy = 53;
				else if( dom == 31 ) 
					woy = 53;
			}
		}
		return woy;
	}

	/**
	 * "y" is day of year, "w" day of week (1 = Sunday), "h" the 0-23 hour and "l" milliseconds.
	 * Unknown parts throw IllegalDateArgumentException.
	 */
	private static int getDatePart(String datepart) throws IllegalDateArgumentException {
		if ("yyyy".equalsIgnoreCase(datepart))
			return Calendar.YEAR;
		else if ("m".equalsIgnoreCase(datepart))
			return Calendar.MONTH;
		else if ("y".equalsIgnoreCase(datepart))
			return Calendar.DAY_OF_YEAR;
		else if ("d".equalsIgnoreCase(datepart))
			return Calendar.DAY_OF_MONTH;
		else if ("w".equalsIgnoreCase(datepart))
			return Calendar.DAY_OF_WEEK;
		else if ("ww".equalsIgnoreCase(datepart))
			return Calendar.WEEK_OF_YEAR;
		else if ("h".equalsIgnoreCase(datepart))
			return Calendar.HOUR_OF_DAY;
		else if ("n".equalsIgnoreCase(datepart))
			return Calendar.MINUTE;
		else if ("s".equalsIgnoreCase(datepart))
			return Calendar.SECOND;
		else if ("l".equalsIgnoreCase(datepart))
			return Calendar.MILLISECOND;

		throw new IllegalDateArgumentException(datepart);
	}

	public static OleDateTime  addDate(String datepart, String units, java.util.Date date) throws NumberFormatException {
		int intunits = Cast._int(units);
		Calendar calendar = getCalendar(date);
		if ("q".equalsIgnoreCase(datepart))
			calendar.add(Calendar.MONTH, 3 * intunits);
		else if ("w".equalsIgnoreCase(datepart)) {
			// Weekday arithmetic for "w". The date is first moved back to Monday (positive count)
			// or forward to Friday (negative count), and the days moved are added to the count, so
			// every 5 units become 7 calendar days. Example: Wednesday + 2 moves back 2 days to
			// Monday, the count becomes 4, and 4/5*7 + 4%5 = 4 days gives Friday.
			int offset;
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			if (intunits >= 0) {
				offset = dayOfWeek - 2;
				if (offset >= 5)
					offset -= 7;

				// back to Monday
				calendar.add(Calendar.DAY_OF_WEEK, -offset);

			} else {
				offset = -(6 - dayOfWeek);
				if (offset <= -5)
					offset += 7;

				// to Friday
				calendar.add(Calendar.DAY_OF_WEEK, -offset);
			}

			// A weekend start has already been moved forward to Monday or back to Friday, and that
			// move counts as one unit. The offset is dropped and the count shrinks by one toward
			// zero. Example: Saturday + 1 moves to Monday, the count becomes 0, and the result is
			// Monday.
			if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {  // weekend
				offset = 0;
				if (intunits > 0)
					intunits--;
				if (intunits < 0)
					intunits++;
			}
			intunits += offset;

			// Java division and remainder truncate toward zero, so negative counts mirror positive
			// ones. Wednesday - 2 moves to Friday, the count becomes -4, and -4/5*7 + -4%5 = -4
			// days gives Monday.
			calendar.add(Calendar.DAY_OF_WEEK, intunits / 5 * 7 + intunits % 5);

		} else
			calendar.add(getDatePart(datepart), intunits);

		if (date instanceof UTCOleDateTime) return new UTCOleDateTime(calendar.getTime());

		return new OleDateTime(calendar.getTime());	
	}

	public static OleDateTime convertDate(String conversionType, java.util.Date date) {
		TimeZone tz = TimeZone.getDefault();

		java.util.Calendar c = Calendar.getInstance(tz);
		c.clear();
		c.setTime(date);

		Calendar utcCal = DateUtils.getUTCCalendar();

		// local2utc keeps the same instant and only changes the type to UTCOleDateTime.
		if (conversionType.equalsIgnoreCase("local2utc")) {
			return new UTCOleDateTime(c.getTime());

		} else if (conversionType.equalsIgnoreCase("utc2local")) {
			if(date instanceof UTCOleDateTime) {
				utcCal.setTime(date);
				return new OleDateTime(utcCal.getTime());
			} else {
				// A plain date's local wall-clock fields are read as UTC. Example: with the
				// default zone at UTC+2, a local 10:00 becomes the instant of 10:00 UTC, which
				// shows as 12:00 local.
				utcCal.clear();
				utcCal.set(Calendar.YEAR, c.get(Calendar.YEAR));
				utcCal.set(Calendar.MONTH, c.get(Calendar.MONTH));
				utcCal.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
				utcCal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
				utcCal.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
				utcCal.set(Calendar.SECOND, c.get(Calendar.SECOND));
				utcCal.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));	
				c.setTime(utcCal.getTime());
				return new OleDateTime(c.getTime());
			}
		} else {
			throw new InvalidDateConversionTypeException(conversionType);
		}
	}

	public static class InvalidDateConversionTypeException extends ExpressionException {
		public String type;

		InvalidDateConversionTypeException(String type) {
			this.type = type;
		}
	}

	/**
	 * Compares instants only, so a UTCOleDateTime and an OleDateTime for the same instant are
	 * equal.
	 */
	public static int  compareDate(java.util.Date date1, java.util.Date date2) {
		long t1 = date1.getTime();
		long t2 = date2.getTime();
		if (t1 < t2)
			return -1;
		else if (t1 > t2)
			return 1;
		else
			return 0;
	}

	public static int  compareDate(java.util.Date date1, java.util.Date date2, String part) throws IllegalDateArgumentException {
		Calendar calendar = getCalendar(date1);
		int y1 = calendar.get(Calendar.YEAR);
		int m1 = calendar.get(Calendar.MONTH);
		int d1 = calendar.get(Calendar.DAY_OF_MONTH);
		int h1 = calendar.get(Calendar.HOUR_OF_DAY);
		int n1 = calendar.get(Calendar.MINUTE);
		int s1 = calendar.get(Calendar.SECOND);

		// All fields of date1 are read before the shared calendar is moved to date2.
		calendar.setTime(date2);
		int y2 = calendar.get(Calendar.YEAR);
		int m2 = calendar.get(Calendar.MONTH);
		int d2 = calendar.get(Calendar.DAY_OF_MONTH);
		int h2 = calendar.get(Calendar.HOUR_OF_DAY);
		int n2 = calendar.get(Calendar.MINUTE);
		int s2 = calendar.get(Calendar.SECOND);
		
		if (part.equalsIgnoreCase("yyyy")) {
			if (y1 > y2)
				return 1;
			else if (y1 < y2)
				return -1;
			else
				return 0;
		} else if (part.equalsIgnoreCase("m")) {
			// When a coarser field differs, the comparison defers to the next coarser part, so the
			// first differing field from year downward decides.
			if (y2 == y1) {
				if (m1 > m2)
					return 1;
				else if (m1 < m2)
					return -1;
				else
					return 0;
			} else {
				return compareDate(date1, date2, "yyyy");
			}
		} else if (part.equalsIgnoreCase("d")) {

			if (y2 == y1 && m2 == m1) {
				if (d1 > d2)
					return 1;
				else if (d1 < d2)
					return -1;
				else
					return 0;
			} else {
				return compareDate(date1, date2, "m");
			}
		} else if (part.equalsIgnoreCase("h")) {

			if (y2 == y1 && m2 == m1 && d2 == d1) {
				if (h1 > h2)
					return 1;
				else if (h1 < h2)
					return -1;
				else
					return 0;
			} else {
				return compareDate(date1, date2, "d");
			}
		} else if (part.equalsIgnoreCase("n")) {
			if (y2 == y1 && m2 == m1 && d2 == d1 && h2 == h1) {
				if (n1 > n2)
					return 1;
				else if (n1 < n2)
					return -1;
				else
					return 0;
			} else {
				return compareDate(date1, date2, "h");
			}
		} else if (part.equalsIgnoreCase("s")) {
			if (y2 == y1 && m2 == m1 && d2 == d1 && h2 == h1 && n2 == n1) {
				if (s1 > s2)
					return 1;
				else if (s1 < s2)
					return -1;
				else
					return 0;
			} else {
				return compareDate(date1, date2, "n");
			}
		} else {
			throw new IllegalDateArgumentException(part);
		}
	}

	/**
	 * Returns the difference between date2 and date1 in units of the given date part.
	 */
	public static long  getDateDiff(String datepart, java.util.Date date1, java.util.Date date2) throws IllegalDateArgumentException {

		// Equal instants return 0 without further work. A result is positive when date2 is later.
		if(compareDate(date1,date2) == 0)
			return 0;
		long l1 = date1.getTime();
		long l2 = date2.getTime();

		// For day and larger parts, each date's daylight saving offset in the default timezone is
		// added. Across a spring-forward change, midnight to midnight is 23 hours of instants;
		// adding the one-hour offset to the later date makes it 24 hours, which counts as 1 day.
		if(!datepart.equalsIgnoreCase("s") && !datepart.equalsIgnoreCase("n") && !datepart.equalsIgnoreCase("h")) {
			// For day-based and larger parts, add the daylight saving offset of each date
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(date1);
			l1+= g.get(Calendar.DST_OFFSET);
			g.setTime(date2);
			l2+= g.get(Calendar.DST_OFFSET);
		}

		// Every step truncates toward zero, so partial units never count and a negative span also
		// rounds toward zero. The result is positive when date2 is later.
		long secsbetween = (l2 - l1) / 1000;
		long minsbetween = secsbetween / 60;
		long hoursbetween = minsbetween / 60;
		long daysbetween = hoursbetween / 24;
		long weeksbetween = daysbetween / 7;
		// Months come from calendar fields, not from elapsed milliseconds. Years and quarters are
		// derived from the month count: 14 months gives 1 year and 4 quarters.
		long monthsbetween = MonthDiff(date1, date2);
		long yearsbetween = monthsbetween / 12;
		long quartersbetween = monthsbetween/3;

		if (datepart.equalsIgnoreCase("s")) {
			return secsbetween;
		} else if (datepart.equalsIgnoreCase("n")) {
			return minsbetween;
		}else if (datepart.equalsIgnoreCase("h")) {
			return hoursbetween;
		} else if (datepart.equalsIgnoreCase("d") || datepart.equalsIgnoreCase("y")) {
			return daysbetween;
		} else if (datepart.equalsIgnoreCase("ww")) {
			return weeksbetween;
		} else if (datepart.equalsIgnoreCase("w")) {
			// "w" and "ww" both count whole 7-day weeks.
			return weeksbetween;
		}else if (datepart.equalsIgnoreCase("yyyy")) {
			return yearsbetween;
		} else if (datepart.equalsIgnoreCase("m")) {
			return monthsbetween;
		} else if (datepart.equalsIgnoreCase("q")) {
			return quartersbetween;
		} else {
			throw new IllegalDateArgumentException(datepart);
		}
	}

	/// To calculate differences in Months between 2 dates
	private static long MonthDiff(java.util.Date date1, java.util.Date date2){
		// The calculation needs date1 <= date2. The dates are swapped when needed and the sign is
		// restored on return.
		boolean bSwitched = false;
		if(date1.after(date2)) {
			// Swap dates
			Date tempDate = date1;
			date1 = date2;
			date2 = tempDate;
			bSwitched = true;
		}
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);

		long lMonthDiff = 0;

		//month diff, look out for rollover
		long lYearDiff = cal2.get(Calendar.YEAR)-cal1.get(Calendar.YEAR);
		int  year2 = cal2.get(Calendar.YEAR);	
		int  month1 = cal1.get(Calendar.MONTH);
		int  month2 =  cal2.get(Calendar.MONTH);
		int  day1 = cal1.get(Calendar.DAY_OF_MONTH);
		int  day2 = cal2.get(Calendar.DAY_OF_MONTH);

		// A year boundary counts as 12 months only when month2 has reached month1. Example:
		// November in one year to February two years later gives 2 - 1 = 1 year, so 12 months,
		// plus 12 + 1 - 10 = 3 months, for 15 in all.
		if(lYearDiff > 0){
			if(month1 > month2) {
				lYearDiff--;
			}
			lMonthDiff = lMonthDiff + lYearDiff*12;
		}

		if(month1 > month2)  
			lMonthDiff = lMonthDiff + (12 + month2 - month1);
		else
			lMonthDiff = lMonthDiff + (month2 - month1);


		//day diff, look out for rollover
		if(day1 > day2) {
			//no rollover if the later date is at last day of month
			if (!isDateEndOfMonth(cal2)) {
				lMonthDiff = lMonthDiff - 1;
			}
		}

		if(day1 == day2) {
			//Same day of month: the month is not complete if the time of day
			//of the earlier date is later than that of the later date
			Calendar cal3 = new GregorianCalendar(year2,  month2, day2, cal1.get(Calendar.HOUR_OF_DAY), 
					cal1.get(Calendar.MINUTE), cal1.get(Calendar.SECOND));
			if(cal3.getTime().compareTo(cal2.getTime()) > 0) {
				if(lMonthDiff >0)
					lMonthDiff --;
			}
		}
		return bSwitched?-lMonthDiff:lMonthDiff;
	}		

	// Supporting method for Month Diff.
	private static boolean isDateEndOfMonth(Calendar cal){
		int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return cal.get(Calendar.DAY_OF_MONTH) == maxDay;
	}

	/**
	 * Wraps characters that are not in allowedChars in single quotes so SimpleDateFormat prints
	 * them as literals. Quoted text already in the mask is copied unchanged up to its closing
	 * quote, and a quote still open at the end is closed. Example with ALLOWED_DATE_TIME:
	 * "dd.mm.yyyy" becomes "dd'.'mm'.'yyyy", and "yyyy QQ" becomes "yyyy 'QQ'".
	 */
	public static String getEscapedMask(String allowedChars, String mask)	{
		StringBuilder newMaskSb = new StringBuilder("");
		boolean bOpenQuote = false;
		boolean openInMask = false;

		for(int x=0;x<mask.length();x++) 	{
			char c = mask.charAt(x);

			if(!bOpenQuote) {
				//start quote found
				if(c=='\'') {
					newMaskSb.append(c);
					bOpenQuote = true;
					openInMask = true;
				} else {
					//Scan for "allowed characters"
					if(allowedChars.indexOf(c) < 0) {
						//consecutive characters (without ") found
						if(x+1<mask.length() && allowedChars.indexOf(mask.charAt(x+1)) < 0) {
							newMaskSb.append('\'');
							newMaskSb.append(c);
							bOpenQuote=true;
						} else {
							newMaskSb.append('\'');
							newMaskSb.append(c);
							newMaskSb.append('\'');
						}
					} else {
						newMaskSb.append(c);
					}
				}
			} else {
				newMaskSb.append(c);

				if(c=='\'') {
					//close quote found
					bOpenQuote = false;
					openInMask = false;
				} else {
					if(x+1<mask.length() && allowedChars.indexOf(mask.charAt(x+1)) >= 0 && !openInMask) {
						newMaskSb.append('\'');
						bOpenQuote = false;
					}
				}
			}
		}//End for loop

		if(bOpenQuote)
			newMaskSb.append('\'');

		return newMaskSb.toString();
	}			
	/**
	 * This method returns a SimpleDateFormat instance for the given CF mask.
	 * A single 't' (without "tt") in the mask is shown as "A"/"P" for AM/PM.
	 *
	 * Escape special chars in mask
	 */
	public static SimpleDateFormat getCFDateTimeFormat(String mask, Locale locale, String allowedChars)	{
		/* Here we pre-process the CF mask, to make sure that text not in the allowed
		 * characters is always enclosed in single quotes
		 */
		mask = getEscapedMask(allowedChars, mask);
		String maskLcase = mask.toLowerCase();

		// A single t maps to 'a'. With these symbols it prints A or P, while a mask containing tt
		// keeps the locale's AM/PM strings.
		if(maskLcase.indexOf('t') > -1 && maskLcase.indexOf("tt") == -1 ) {
			String[] AMPM = new String[2];
			AMPM[0] = "A";
			AMPM[1] = "P";

			DateFormatSymbols dfs = new DateFormatSymbols(locale);
			dfs.setAmPmStrings(AMPM);
			SimpleDateFormat sdf = new SimpleDateFormat(replaceCharsOnDateTimeMask(mask),
					dfs);
			return sdf;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(replaceCharsOnDateTimeMask(mask), locale);
			return sdf;
		}
	}

	public static String replace_ddd(String mask)
	{
		String maskLcase = mask.toLowerCase();
		int len = mask.length();

		StringBuilder newMaskSb = new StringBuilder(mask);

		boolean withinQuote = false;
		int i;
		// Stops at len-2 so that i+2 stays in range, and masks shorter than 3 are returned
		// unchanged. The match is read from the unmodified lowercase copy, so overlapping runs
		// extend: "dddd" becomes "EEEE", while "dd" stays as it is.
		for(i=0;i<len-2;i++)
		{
			char c = maskLcase.charAt(i);
			if(c == '\'')
			{
				if(withinQuote)
					withinQuote = false;
				else
					withinQuote = true;
			}
			else if(!withinQuote)
			{
				if(maskLcase.charAt(i) == 'd' && maskLcase.charAt(i+1) == 'd' && maskLcase.charAt(i+2) == 'd')
				{
					newMaskSb.setCharAt(i,'E');
					newMaskSb.setCharAt(i+1,'E');
					newMaskSb.setCharAt(i+2,'E');
				}
			}

		}

		return newMaskSb.toString();
	}

	// This function will convert mask chars that are different in Java and CF.
	public static String replaceCharsOnDateTimeMask(String mask)
	{
		int i;
		char c;

		char[] buff = new char[mask.length() ];

		boolean withinQuote = false;

		for(i = 0; i<buff.length; i++)
		{
			c = mask.charAt(i);

			if(c == '\'')
			{
				if(withinQuote)
					withinQuote = false;
				else
					withinQuote = true;
				buff[i] = c;
			}
			else
			{
				if(withinQuote)
				{
					buff[i] = c;
				}else{

					// CF to SimpleDateFormat letters in a date-time mask: m or M is month, n or N
					// is minute, S is second, L or l is millisecond, t or T is AM/PM, and Y, D, e,
					// f and g become y, d, E, F and G. Lowercase s and h pass through unchanged.
					if (c == 'M' || c == 'm') // month
					{
						buff[i] = 'M';
					}
					else if (c == 'N' || c == 'n') // minute
					{
						buff[i] = 'm';
					}
					else if (c == 'S') // second
					{
						buff[i] = 's';                          
					}
					else if (c == 'L' || c == 'l') // millisecond
					{
						buff[i] = 'S';
					}
					else if (c == 't' || c=='T')
					{
						buff[i] = 'a';
					}
					else if (c == 'Y') {
						// year
						buff[i] = 'y';
					}
					else if (c == 'D') { // day of month
						buff[i] = 'd';
					}
					else if (c == 'e') {
						buff[i] = 'E';
					}
					else if (c == 'f') {
						buff[i] = 'F';
					}
					else if (c == 'g') {
						buff[i] = 'G';
					}
					else { 
						buff[i] = c;
					}
				}
			}
		}

		String newMask = new String(buff,0,buff.length);
		newMask = replace_ddd(newMask); //Need this call because it's not posible to replace
		//ddd to EEE in the previous for loop

		return newMask;
	}


	public static String replaceCharsOnDateMask(String mask)
	{
		int i;
		char c;

		char[] buff = new char[mask.length() ];

		boolean withinQuote = false;

		for(i = 0; i<buff.length; i++)
		{
			c = mask.charAt(i);

			if(c == '\'')
			{
				if(withinQuote)
					withinQuote = false;
				else
					withinQuote = true;
				buff[i] = c;
			}
			else
			{
				if(withinQuote) {
					buff[i] = c;
				} else {
					// In a date mask, only lowercase m needs mapping to month. Uppercase M passes
					// through as month as well.
					if (c == 'm') // month
					{
						buff[i] = 'M';
					}
					else if (c == 'g') //era
					{
						buff[i] = 'G';
					}
					else if (c == 'Y') { // year
						buff[i] = 'y';
					}
					else if (c == 'D') {
						// day of month
						buff[i] = 'd';
					}
					else if (c == 'e') {
						buff[i] = 'E';
					}
					else if (c == 'f') {
						buff[i] = 'F';
					}
					else {
						buff[i] = c;
					}
				}
			}
		}

		String newMask = new String(buff,0,buff.length);
		newMask = replace_ddd(newMask); //Need this call because it's not posible to replace
		//ddd to EEE in the previous for loop

		return newMask;
	}


	public static String replaceCharsOnTimeMask(String mask)
	{
		int i;
		char c;

		char[] buff = new char[mask.length() ];

		boolean withinQuote = false;

		for(i = 0; i<buff.length; i++)
		{
			c = mask.charAt(i);

			if(c == '\'')
			{
				if(withinQuote)
					withinQuote = false;
				else
					withinQuote = true;
				buff[i] = c;
			}
			else
			{
				if(withinQuote)
				{
					buff[i] = c;
				}
				else
				{
					// In a time mask, uppercase M means minute. Lowercase m passes through, which
					// SimpleDateFormat also reads as minute.
					if (c == 'M') // minute
					{
						buff[i] = 'm';
					}
					else if (c == 'n' || c == 'N') // minute
					{
						buff[i] = 'm';                          
					}
					else if (c == 'S') // second
					{
						buff[i] = 's';                          
					}
					else if (c == 'L' || c == 'l') // millisecond
					{
						buff[i] = 'S';                          
					}
					else if (c == 't' || c=='T')
					{
						buff[i] = 'a';
					}
					else if (c == 'e') {
						buff[i] = 'E';
					}
					else if (c == 'f') {
						buff[i] = 'F';
					}
					else if (c == 'g') {
						buff[i] = 'G';
					}
					else {        
						buff[i] = c;
					}
				}
			}
		}

		String newMask = new String(buff,0,buff.length);
		newMask = replace_ddd(newMask); //Need this call because it's not posible to replace
		//ddd to EEE in the previous for loop

		return newMask;
	}


	public static boolean isLeapYear(int year) {
		// The century rule applies only from 1582 on. Example: 1500 and 2000 are leap years, 1900
		// is not.
		boolean isLeap = (year % 4 == 0);  // Leap years are multiple of 4 years
		if (isLeap && year >= 1582) {
			// Leap years prior to 1582 cannot have the rule of Pope Gregory the 13
			if ((year % 400 != 0) && (year % 100 == 0))
				// Century years not divisible by 400 are not leap years.
				isLeap = false;
		}

		return isLeap;
	}

	// ISO date-time parsing
	private static java.util.Date parseISODate(String s)
	{
		Date date = null;
		try {
			// Instant.from needs an offset. ISO text without one fails here and is retried with
			// the zone-less pattern below, which reads it in the default timezone. null means both
			// attempts failed.
			DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_DATE_TIME;
			TemporalAccessor accessor = timeFormatter.parse(s);
			date = Date.from(Instant.from(accessor));
		} catch(Exception e) {
			try {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				dt.setLenient(false);
				date = dt.parse(s);
			} catch(Exception ce) {
				return null;
			}
		}
		return date;
	}

	public static boolean isDateObject(Object o)	{
		if(o instanceof Date) {
			return true;
		}
		return false;
	}

	public static boolean isDate(Object o)
	{
		if(o instanceof Date) {
			return true;
		}

		if(o instanceof String) {
			try {
				if(null != parseDateTime((String) o)) {
					return true;
				}
			} catch(Exception e) {;}
			try {
				return null != OleDateTime.parseCrazyDate((String)o);
			}
			catch (RuntimeException ex) {
				return false;
			}
		}

		return false;
	}

	public static double getNumericDate(String date) {
		java.util.Date parsed = parseDateTime(date);
		OleDateTime ndt = parsed instanceof OleDateTime ? (OleDateTime) parsed : new OleDateTime(parsed);

		return Cast._double(ndt);
	}

	public static java.util.Date parseDateTime(String date) {
		// Parsers are tried in order: parseCrazyDate on the trimmed text, then the default CF
		// locale, then ISO. A locale failure arrives as RuntimeWrapper and only moves on to the
		// next step. If none succeeds, IllegalDateArgumentException is thrown.
		java.util.Date d = OleDateTime.parseCrazyDate(date.trim());
		if(d!=null) {
			return d;
		}

		// Try using the default locale.
		try {
			d = parseDateTime(date, Locale.getDefault());
		} catch(RuntimeWrapper wrapper) {

		}
		if(d!=null)
			return d;

		// Try ISO format
		d = parseISODate(date);

		if(d == null) {
			throw new IllegalDateArgumentException(date);
		}
		return d;
	}

	public static java.util.Date parseDateTime(String date, String style)
	{
		date = date.trim();
		style = style.trim();

		String styleOrig = style;

		// An empty style or "STANDARD" (any case) uses the general parser above. Any other style
		// is treated as a CF mask.
		if(style.equals("") || style.equalsIgnoreCase("STANDARD"))
			return parseDateTime(date);          
		else {         
			style = getEscapedMask(ALLOWED_DATE_TIME, style);
			String styleLcase = style.toLowerCase();

			try {

				Object parser;
				// "POP" dates are parsed with the mail date format and returned as UTCOleDateTime
				// for the same instant.
				if(styleOrig.equalsIgnoreCase("POP"))
					parser = new MailDateFormat();
				else	{
					if(styleLcase.indexOf('t') > -1 && styleLcase.indexOf("tt") == -1 ) {
						String[] AMPM = new String[2];
						AMPM[0] = "A";
						AMPM[1] = "P";

						DateFormatSymbols dfs = new DateFormatSymbols();;
						dfs.setAmPmStrings(AMPM);

						parser = new SimpleDateFormat(replaceCharsOnDateTimeMask(style), dfs);
					} else {
						parser = new SimpleDateFormat(replaceCharsOnDateTimeMask(style));
					}
				}

				java.util.Date d = ((DateFormat)parser).parse(date);

				if(d==null) {
					throw new IllegalDateArgumentException(date);
				} else if(styleOrig.equalsIgnoreCase("POP")) {
					return convertDate("local2utc", d);
				} else {
					return new OleDateTime(d);
				}
			} catch (java.text.ParseException e)
			{
				throw new IllegalDateArgumentException(date);
			} catch (IllegalArgumentException e) {
				throw new IllegalDateFormatException(styleOrig);
			}
		}
	}

	//************* CFLocaleMgrWrappers

	/**
	 * Parses the given date (String), based on the given locale.
	 * Remember, for any given locale, there are multiple formats available.
	 */
	public static OleDateTime parseDateTime(String date,java.util.Locale locale) {
		try {
			CFLocaleMgr cfLocaleMgr = CFLocaleMgr.getMgr();
			if(locale == null) locale = cfLocaleMgr.getDefaultCFLocale().GetJavaLocaleObj();
			CFLocale cflocale = cfLocaleMgr.getCFLocale( locale );
			return cflocale.ParseDateTime( date );

		} catch (CFLocaleBase.InvalidDateTimeException e) {
			// The checked locale exceptions are wrapped so that callers such as
			// parseDateTime(String) can catch RuntimeWrapper and continue.
			throw new RuntimeWrapper(e);
		} catch (CFLocaleMgrException e) {
			throw new RuntimeWrapper(e);
		}			
	}



	/**
	 * Formats the given date, based on the given locale.
	 */
	public static String formatDate(Object date, CFLocale cflocale) {
		// null and blank strings format as "". Numbers, including numeric strings, go through
		// Cast._Date. Any other failure surfaces as CFLocaleDateFormatException carrying the input
		// text.
		if(date == null) return "";

		try {
			if(date instanceof Date) {
				return cflocale.FormatDate((java.util.Date)date);		
			} else if(date instanceof String && !CFPage.IsNumeric(date)) {
				if(((String)date).trim().length() ==0)// return "" string for blank/empty date string
					return "";
				return cflocale.FormatDate(cflocale.ParseDateTime((String)date));
			} else if(CFPage.IsNumeric(date)) {
				return cflocale.FormatDate(Cast._Date(date));            
			} else {
				throw new CFLocaleDateFormatException(Cast._String(date));
			}
		} catch(Exception e) {
			throw new CFLocaleDateFormatException(Cast._String(date));
		}
	}


	/**
	 * Formats the given date with given mask, based on the given locale.
	 */
	public static String formatDate(Object date, CFLocale cflocale, String mask) {
		if(date == null) return "";

		try {
			if(date instanceof Date) {
				return cflocale.FormatDate((java.util.Date)date, mask);

			} else {
				boolean isNumeric = CFPage.IsNumeric(date);
				if(date instanceof String && !isNumeric) {
					if(((String)date).trim().length() ==0)// return "" string for blank/empty date string
						return "";					
					java.util.Date parseDateTime = null;
					try{
						parseDateTime = cflocale.ParseDateTime((String)date);
					}
					catch(CFLocaleBase.InvalidDateTimeException e){
						// Text the locale cannot parse gets a second try through Cast._Date. If
						// that fails too, the locale error is rethrown, and the catch below turns
						// it into CFLocaleDateFormatException.
						try{
							parseDateTime = Cast._Date(date);
						}
						catch(Cast.DateConversionException dateconvex){
							// rethrow the original locale parse failure
							throw e;
						}
					}
					return cflocale.FormatDate(parseDateTime, mask);

				} else if(isNumeric) {
					return cflocale.FormatDate(Cast._Date(date),mask);
				}				
			}
			throw new CFLocaleDateFormatException(Cast._String(date));
		}
		catch(CFLocaleBase.InvalidTimezoneException ex){
			throw ex;
		}
		catch(Exception e) {
			throw new CFLocaleDateFormatException(Cast._String(date));
		}			
	}



	/**
	 * Formats the given datetime, based on the given locale, using the given mask or one of the
	 * named styles short, medium, long, full and iso.
	 */
	public static String formatDateTime(java.util.Date date, String mask, CFLocale cflocale, String timeZone)
	{
		Locale locale = cflocale.GetJavaLocaleObj();

		TimeZone tz = null;
		if(timeZone != null){
			if(timeZone.trim().equals(""))
				throw new CFLocaleBase.InvalidTimezoneException(timeZone);//timezone string must not be blank
			tz = TimeZone.getTimeZone(timeZone);
			// TimeZone.getTimeZone falls back to GMT for unknown IDs. An ID that does not come
			// back unchanged, ignoring case, is therefore rejected rather than formatted as GMT.
			if(!tz.getID().equalsIgnoreCase(timeZone))
				throw new CFLocaleBase.InvalidTimezoneException(timeZone);//timezone is passed but could not be set appropriately
		}

		String maskLcase = mask.toLowerCase(); 

		DateFormat dateFormat = null;

		if(maskLcase.equals("short"))
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		if(maskLcase.equals("medium"))
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		if(maskLcase.equals("long"))
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
		if(maskLcase.equals("full"))
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
		
		//ISO format without millisecond precision.
		if(maskLcase.equals("iso"))
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
		
		// Timezone priority: an explicit timeZone first, then UTC for UTCOleDateTime values,
		// otherwise the formatter's default zone.
		if(dateFormat != null) {
			if(tz!=null) 
				dateFormat.setTimeZone(tz);
			else if(date instanceof UTCOleDateTime) 
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			return dateFormat.format(date);
		}

		SimpleDateFormat formatter = getCFDateTimeFormat(mask,locale, ALLOWED_DATE_TIME);

		if(tz!=null) 	 
			formatter.setTimeZone(tz);
		else if(date instanceof UTCOleDateTime) 
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));	

		return formatter.format(date);
	}



	// Get String value for a time based on given format
	public static String formatTime(Object date, CFLocale cflocale)	{
		if(date == null) return "";

		try {
			if(date instanceof Date) {
				return cflocale.FormatTime((java.util.Date)date);		
			} else {
				boolean isNumeric = CFPage.IsNumeric(date);
				if(date instanceof String && !isNumeric) {
					return cflocale.FormatTime(cflocale.ParseDateTime((String)date));
				} else if(isNumeric) {
					return cflocale.FormatTime(Cast._Date(date));  
				}
			}
			throw new CFLocaleTimeFormatException(date.toString());
		} catch(Exception e) {
			throw new CFLocaleTimeFormatException(Cast._String(date));
		}
	}

	public static String formatTime(Object date, String mask, CFLocale cflocale) {	
		if(date == null) return "";

		try {
			if(date instanceof Date) {
				return cflocale.FormatTime((java.util.Date)date, mask);

			} else {
				boolean isNumeric = CFPage.IsNumeric(date);
				if(date instanceof String && !isNumeric) {
					return cflocale.FormatTime(cflocale.ParseDateTime((String)date), mask);

				} else if(isNumeric) {
					return cflocale.FormatTime(Cast._Date(date),mask);  

				}				
			}
			throw new CFLocaleTimeFormatException(Cast._String(date));
		} catch(Exception e) {
			throw new CFLocaleTimeFormatException(Cast._String(date));
		}
	}


	/**
	 * Returns the current timezone information. 
	 */
	public static java.util.Map getTimeZoneInfo()	{
		java.util.Date date = new java.util.Date();
		return getTimeZoneInfo(date);
	}

	/**
	 * Returns timezone information for the given date, based on the default timezone.
	 */
	public static java.util.Map getTimeZoneInfo(java.util.Date date)	{
		TimeZone tz = TimeZone.getDefault();

		java.util.Calendar c = Calendar.getInstance(tz);
		c.clear();
		c.setTime(date);

		int sec =  c.get(Calendar.ZONE_OFFSET) / 1000
				+ c.get(Calendar.DST_OFFSET) / 1000;

		// The sign is flipped, so zones east of UTC give negative values. Example: UTC+5:30
		// without DST gives -19800 seconds, hour -5 and minute -30, because Java's % keeps the
		// sign.
		sec *=-1;
		int total_min = sec/60;
		int hour  = (sec/60)/60;
		int min = (total_min)%60;
		String dst_on = "NO";
		// "YES" only when a daylight saving offset is in effect at the given date.
		if(c.get(Calendar.DST_OFFSET) >0) {
			dst_on = "YES";
		}

		Integer secOffset= new Integer(sec);
		Integer hourOffset= new Integer(hour);
		Integer minOffset= new Integer(min);

		Map map_tbl = new coldfusion.runtime.Struct();
		map_tbl.put("utcTotalOffset", secOffset);
		map_tbl.put("utcHourOffset", hourOffset);
		map_tbl.put("utcMinuteOffset", minOffset);
		map_tbl.put("isDSTon", dst_on);

		return map_tbl;
	}

	/**
	 * Given the date part and time part, this method makes the date-time string based on the 
	 * default locale.
	 */
	public static String makeDateString(java.util.Date adate, java.util.Date atime) {
		String dateStr, timeStr, dateTimeStr = "";

		// Get the formated date and time values
		try {
			CFLocale cflocale = CFLocaleMgr.getMgr().getDefaultCFLocale();
			timeStr = formatTime(atime, cflocale);
			dateStr = formatDate(adate, cflocale);
			dateTimeStr = dateStr + " " + timeStr;
		} catch(Exception e) {
			// Any failure is logged at debug level, and the method then returns "".
			CFLogs.SERVER_LOG.debug(e);
		}

		return dateTimeStr;
	}



	/**
	 * Returns a datetime object with the given data.
	 */

	public static OleDateTime createDateTime(int y, int mon, int d, int h, int min,
			int s) {

		Calendar calendar = (Calendar)calendarTL.get();
		calendar.clear();
		calendar.set(adjustYear(y), mon - 1, d, h, min, s);
		java.util.Date date;
		try {
			date = calendar.getTime();
		}
		catch (IllegalArgumentException e) {
			//A valid hour rejected for HOUR_OF_DAY in a daylight saving timezone
			//falls into the skipped DST range
			if ( calendar.getTimeZone().useDaylightTime() 
					&& "HOUR_OF_DAY".equals(e.getMessage()) 
					&& h >= 0 && h < 24) {
				StringBuilder buff = new StringBuilder();
				buff.append( "{ts '" ).append( y ).append( '-' ).append( mon ).append( '-' );
				buff.append( d ).append( ' ' ).append( h ).append( ':' );
				buff.append( min ).append( ':' ).append( s ).append( "'}" );

				throw
				new InvalidDateDSTException( h, buff.toString(),
						calendar.getTimeZone().getDisplayName(),
						"createDateTime" );
			}
			throw
			new InvalidDateException( "createDateTime" );
		}
		return new OleDateTime(date);
	}



	/**
	 * Two-digit years: 0-29 become 2000-2029 and 30-99 become 1930-1999. Years of 100 and above
	 * are kept as given.
	 */
	private static int adjustYear(int y) {

		return y + (y < 100 ? (y < 30 ? 2000 : 1900) :0);
	}

	static public class InvalidDateException
	extends ExpressionException {
		public String name;
		InvalidDateException(String name) {
			this.name = name;
		}
	}

	static public class InvalidDateDSTException
	extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String time;
		public String timezone;
		public String hour;
		public String method;

		InvalidDateDSTException(int hour, String time, String timezone, String method) {
			this.time = time;
			this.timezone = timezone;
			this.method = method;
			this.hour = "'" + hour + "'";
		}
	}

	/**
	 * Returns a date with the given data.
	 */

	public static OleDateTime createDate(int y, int m, int d) {

		Calendar calendar = (Calendar)calendarTL.get();
		calendar.clear();
		calendar.set(adjustYear(y), m - 1, d);
		java.util.Date date = new Date(1);
		try{
			date = calendar.getTime();
		}
		catch(Exception e){
			// The non-lenient calendar's message starts with the name of the rejected field, so an
			// invalid day of month and an invalid month get their own exceptions.
			if(e.getMessage() != null && e.getMessage().startsWith("DAY")){
				throw new DateInvalidArgumentException(m,d,y);
			}
			else if(e.getMessage() != null && e.getMessage().startsWith("MONTH")){
				throw new MonthInvalidArgumentException(m,d,y);
			}
		}
		return new OleDateTime(date);
	}



	/**
	 * Returns a datetime object with the given data, the date part will be set to defaut date.
	 */

	public static OleDateTime createTime(int hour, int min, int sec) {

		Calendar calendar = (Calendar)calendarTL.get();
		calendar.clear();
		// The date part is fixed to 30 December 1899 (Calendar months are zero-based, so 11 is
		// December), the zero day of OLE Automation dates.
		calendar.set(1899, 11, 30, hour, min, sec);
		return new OleDateTime(calendar.getTime());
	}



	/**
	 * Gets the year (yyyy) portion of the date object.

	 */
	public static int getYear(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Sets the year (yyyy) portion <code>year</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setYear(Date date, int year) {
		Calendar calendar = getCalendar(date);
		calendar.set(Calendar.YEAR, year);
		date.setYear(calendar.get(Calendar.YEAR) - 1900);
		return date;
	}

	/**
	 * Gets the quarter (Q) portion of the date object.

	 */
	public static int getQuarter(Date date) {
		Calendar calendar = getCalendar(date);
		return (calendar.get(Calendar.MONTH) / 3) + 1;
	}

	/**
	 * Gets the month (M) portion of the date object. 

	 */
	public static int getMonth(Date  date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * Sets the month (M) portion <code>month</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setMonth(Date date, int month) {
		// These setters change the passed Date itself and work in the default timezone. Like
		// Date's other setters, they roll out-of-range values into the neighbouring field.
		date.setMonth(month - 1);
		return date;
	}

	/**
	 * Sets the day portion <code>day</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setDay(Date date, int day) {
		date.setDate(day);
		return date;
	}

	/**
	 * Gets the day (d) portion of the date object.

	 */
	public static int getDayOfMonth(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Gets the hour (h) portion of the date object.

	 */
	public static int getHour(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}


	/**
	 * Sets the hour (h) portion <code>hour</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setHour(Date date, int hour) {
		date.setHours(hour);
		return date;
	}

	/**
	 * Gets the minute (n) portion of the date object.

	 */
	public static int getMinute(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Sets the minute (n) portion <code>minute</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setMinute(Date date, int minute) {
		date.setMinutes(minute);
		return date;
	}

	/**
	 * Returns the second portion of the date object.

	 */
	public static int getSecond(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Sets the second (s) portion <code>second</code> in the given
	 * date object. This will be saved and changes will be reflected in
	 * <code>date</code>.
	 */
	public static Date setSecond(Date date, int second) {
		date.setSeconds(second);
		return date;
	}


	/**
	 * Gets the day of week of the date object

	 */
	public static int getDayOfWeek(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Returns the day of the year to which the first day of the month
	 * corresponds 
	 */
	public static int getFirstDayOfMonth(Date date) {
		Calendar calendar = getCalendar(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}


	public static int getDayOfYear(java.util.Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	public static int getDaysInMonth(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static int getDaysInYear(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
	}

	public static String getDayOfWeekAsString(int dayofweek, String locale)
	{
		// dayofweek follows Calendar numbering, 1 = Sunday to 7 = Saturday. Only the weekday is
		// set on the cleared calendar, so only the weekday of the resulting date matters.
		if(dayofweek < 1 || dayofweek > 7)
			throw new IllegalNumRangeException(dayofweek, 1, 7);

		Calendar calendar = (Calendar)calendarTL.get();
		calendar.clear();
		calendar.set(Calendar.DAY_OF_WEEK, dayofweek);
		CFLocaleMgr cfLocaleMgr = CFLocaleMgr.getMgr();
		CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
		return cflocale.FormatDate(calendar.getTime(), "dddd");
	}

	public static String getMonthAsString(int month, String locale)
	{
		// month is 1-based here and converted to Calendar's zero-based month.
		if(month < 1 || month > 12)
			throw new IllegalNumRangeException(month, 1, 12);

		Calendar calendar = (Calendar)calendarTL.get();
		calendar.clear();
		calendar.set(Calendar.MONTH, month - 1);
		CFLocaleMgr cfLocaleMgr = CFLocaleMgr.getMgr();
		CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
		return cflocale.FormatDate(calendar.getTime(), "MMMM");
	}

}
