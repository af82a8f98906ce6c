/*
 * Static helpers that build the scheduler's job, trigger and group names for a task, find the
 * owning application from the current request, and merge a start date with a clock time.
 */
package coldfusion.scheduling;

import coldfusion.filter.FusionContext;

import java.util.Date;

/**
 * Names of scheduled tasks in the scheduler: a task's job and trigger are named after the task
 * (without regard to case), in the group "OWNER:GROUP", where the owner is the application of an
 * application-mode task or the server.
 */
public class CronUtil {
    private static final String DELIMITER = ":";

    /** Whether the text is null or empty. */
    public static boolean stringNullCheck(String s) {
        // Whitespace-only text counts as empty, so "  " is treated like null.
        return s == null || s.trim().length() == 0;
    }

    /** The owner of server-mode tasks. */
    public static String getServerName() {
        return "server";
    }

    /** The application of the running request, or null outside an application. */
    public static String getApplicationName() {
        FusionContext fc = FusionContext.getCurrent();
        String name = fc == null ? null : fc.getApplicationName();
        // A blank application name is reported as null, the same as having no request context.
        return stringNullCheck(name) ? null : name;
    }

    public static String getTasknameDelimiter() {
        return DELIMITER;
    }

    public static String getJobname(String task) {
        // Upper-casing makes "Backup" and "BACKUP" the same job.
        return task.toUpperCase();
    }

    public static String getTriggername(String task) {
        return task.toUpperCase() + "_TRIGGER";
    }

    /** "OWNER:GROUP" in upper case; a task without a group is in DEFAULT. */
    public static String getFullGroupName(String group, String owner) {
        // Example: group null with owner "myApp" gives "MYAPP:DEFAULT"; group "nightly" gives
        // "MYAPP:NIGHTLY".
        return (owner + DELIMITER + (stringNullCheck(group) ? "DEFAULT" : group)).toUpperCase();
    }

    /** The day of date at the clock time of time (the start of the day without a time); null without a date. */
    public static Date getMergedTime(Date date, Date time) {
        return date == null ? null : CronTabEntry.mergeDates(date, time, false);
    }
}
