/*
 * A Quartz Job that passes each firing, as the job key and the next fire time, to the cron
 * service's runTask.
 */
package coldfusion.scheduling;

import coldfusion.server.ServiceFactory;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The job of a scheduled task: when its trigger fires, the cron service runs the task (requests
 * its URL).
 */
public class CronTask implements Job {

    public void execute(JobExecutionContext context) {
        ((CronServiceImpl) ServiceFactory.getCronService()).runTask(context.getJobDetail().getKey(), context.getNextFireTime());
    }
}
