/*
 * Fills the inherited methodMapping with the date member functions, one put per function, keyed by
 * the CFPage function name with the member name as value. A repeated key would replace the earlier
 * value. The member name is not always the function name without a prefix: DateCompare gives
 * compare, but DateFormat keeps dateFormat.
 */
package coldfusion.runtime.java;

/**
 * The member functions of date values (java.util.Date): each key is the CFPage function, each value
 * the member name it is called by (DateAdd is add, Day is day, DateFormat is dateFormat). Where
 * the date is not the function's first argument, the page's form with the date first stands for
 * it (_dateAdd for DateAdd, _dateDiff, _dateConvert, _datePart).
 */
public class DateHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        // The underscore keys are the date-first page forms; DateAdd, DateDiff, DateConvert and
        // DatePart themselves get no entry.
        methodMapping.put("_dateAdd", "add");
        methodMapping.put("DateCompare", "compare");
        methodMapping.put("_dateConvert", "convert");
        methodMapping.put("_dateDiff", "diff");
        methodMapping.put("DateFormat", "dateFormat");
        methodMapping.put("_datePart", "datePart");
        methodMapping.put("DateTimeFormat", "dateTimeFormat");
        // Functions without a Date prefix keep their whole name, with only the first letter
        // lower-cased.
        methodMapping.put("Day", "day");
        methodMapping.put("DayOfWeek", "dayOfWeek");
        methodMapping.put("DayOfYear", "dayOfYear");
        methodMapping.put("DaysInMonth", "daysInMonth");
        methodMapping.put("DaysInYear", "daysInYear");
        methodMapping.put("FirstDayOfMonth", "firstDayOfMonth");
        methodMapping.put("Hour", "hour");
        methodMapping.put("Minute", "minute");
        methodMapping.put("Month", "month");
        methodMapping.put("Quarter", "quarter");
        methodMapping.put("Second", "second");
        methodMapping.put("TimeFormat", "timeFormat");
        methodMapping.put("Week", "week");
        methodMapping.put("Year", "year");
        methodMapping.put("LSDateFormat", "lsDateFormat");
        methodMapping.put("LSTimeFormat", "lsTimeFormat");
        methodMapping.put("LSDateTimeFormat", "lsDateTimeFormat");
        // The ODBC and HTTP functions follow the same rule: CreateODBCDate gives createODBCDate.
        methodMapping.put("CreateODBCDate", "createODBCDate");
        methodMapping.put("CreateODBCDateTime", "createODBCDateTime");
        methodMapping.put("CreateODBCTime", "createODBCTime");
        methodMapping.put("GetHttpTimeString", "getHttpTimeString");
    }
}
