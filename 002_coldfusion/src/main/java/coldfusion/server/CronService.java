/*
 * Contract of the service behind scheduled tasks. Tasks are named by task, group and mode, and can
 * be paused, resumed, run at once, deleted, updated and listed, singly or in bulk.
 */
package coldfusion.server;

import coldfusion.scheduling.ScheduleTagData;
import coldfusion.sql.QueryTable;

/**
 * Scheduled tasks of pages (cfschedule).
 */
public interface CronService extends Service {
    void deleteTask(String task, String group, String mode);

    void pauseTask(String task, String group, String mode);

    void resumeTask(String task, String group, String mode);

    void runCall(String task, String group, String mode);

    /**
     * Unlike the single-task calls, the bulk pause and resume may throw the checked
     * ServiceException.
     */
    void pauseAllTasks(String group, String mode, boolean all) throws ServiceException;

    void resumeAllTasks(String group, String mode, boolean all) throws ServiceException;

    /** Schedules the task (replacing one of the same name) and stores it. */
    void updateTask(ScheduleTagData task) throws ServiceException;

    /** The tasks of the mode (and group, and task, when given), one row each. */
    QueryTable listTasks(String task, String group, String mode) throws ServiceException;

    /** The extension of the file a task may write its output to, checked against the allowed ones. */
    String checkAllowedFileExtensions(String file) throws ServiceException;
}
