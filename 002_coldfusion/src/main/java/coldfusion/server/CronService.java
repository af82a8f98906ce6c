package coldfusion.server;

/**
 * Scheduled tasks of pages (cfschedule).
 */
public interface CronService extends Service {
    void deleteTask(String task, String group, String mode);

    void pauseTask(String task, String group, String mode);

    void resumeTask(String task, String group, String mode);

    void runCall(String task, String group, String mode);

    void pauseAllTasks(String group, String mode, boolean all);

    void resumeAllTasks(String group, String mode, boolean all);

    /** The extension of the file a task may write its output to, checked against the allowed ones. */
    String checkAllowedFileExtensions(String file) throws ServiceException;
}
