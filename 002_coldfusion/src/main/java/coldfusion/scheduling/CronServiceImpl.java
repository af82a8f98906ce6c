/*
 * Runs scheduled tasks in one in-memory Quartz scheduler shared by the whole class. Each task's
 * attributes are kept in the settings loaded from the config file, so load must run before start
 * or any task call. The running map pairs each JobKey with its ScheduleTagData, and listing,
 * pausing and running all consult it; every change rewrites the whole settings file. Instance
 * methods lock on this, and the static scheduler is locked on the class. A fired trigger comes
 * back through runTask, and run requests the URL outside the lock, locking again only to store the
 * run time.
 */
package coldfusion.scheduling;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.HttpTag;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The scheduled task service: the tasks of neo-cron.xml run in a Quartz scheduler. Each task is
 * stored under "tasks" by its job key ("OWNER:GROUP.TASK"), so it is scheduled again when the
 * server starts; when its trigger fires, the URL it names is requested.
 */
public class CronServiceImpl extends ServiceBase implements CronService {

    /**
     * Created lazily and reset to null by stop, so the next call builds a new one.
     */
    private static org.quartz.Scheduler scheduler;

    private final File configFile;
    /**
     * Null until load reads the config file.
     */
    private ConfigMap settings;
    /** The scheduled tasks, by their job keys. */
    private final Map<JobKey, ScheduleTagData> running = new HashMap<JobKey, ScheduleTagData>();

    public CronServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    /** The scheduler of the server's tasks (in memory; a clustered task runs in it too). */
    public static synchronized org.quartz.Scheduler getSchedulerInstance(boolean clustered) throws SchedulerException {
        if (scheduler == null) {
            Properties p = new Properties();
            p.setProperty("org.quartz.scheduler.instanceName", "cfcron");
            p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            p.setProperty("org.quartz.threadPool.threadCount", "10");
            // Ten worker threads and a RAM job store: Quartz keeps nothing across restarts, which
            // is why start schedules every stored task again.
            p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(p).getScheduler();
        }
        return scheduler;
    }

    /** Schedules the stored tasks and starts the scheduler. */
    public synchronized void start() throws ServiceException {
        super.start();
        try {
            for (Iterator i = tasks().values().iterator(); i.hasNext();) {
                Map stored = (Map) i.next();
                try {
                    schedule(new ScheduleTagData(stored, false, getSeed()));
                } catch (Exception e) {
                    // A task that fails to schedule is logged and skipped, so the other tasks
                    // still start.
                    CFLogs.SCHEDULER_LOG.error("Task " + stored.get("task") + " not scheduled: " + e);
                }
            }
            // The scheduler starts only after every stored task has been added.
            getSchedulerInstance(false).start();
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
    }

    public synchronized void stop() throws ServiceException {
        super.stop();
        // Only the in-memory view is cleared; the stored tasks stay in settings for the next
        // start.
        running.clear();
        // The class lock matches getSchedulerInstance, which guards the same static field.
        synchronized (CronServiceImpl.class) {
            if (scheduler != null) {
                try {
                    // false means shutdown does not wait for jobs that are still running.
                    scheduler.shutdown(false);
                } catch (SchedulerException e) {
                    throw new ServiceException(e);
                }
                // A Quartz scheduler cannot be started again once shut down, so the field is
                // dropped.
                scheduler = null;
            }
        }
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /** The seed that task passwords are encrypted with. */
    public String getSeed() {
        return PasswordUtils.getInstance().getSeed();
    }

    public synchronized void updateTask(ScheduleTagData task) throws ServiceException {
        JobKey key = task.getJobdetail().getKey();
        // Without overwrite an existing key is an error; with overwrite the task replaces the old
        // one.
        if (!task.getOverwrite() && running.containsKey(key)) {
            throw new ServiceException("Task exists: " + task.getTask());
        }
        if (!CronUtil.stringNullCheck(task.getPassword()) && !task.isEncrypted()) {
            // The password is encrypted once; the encrypted flag stops a later update from
            // encrypting the text again.
            task.setPassword(PasswordUtils.encryptPassword(task.getPassword(), getSeed()));
            task.setEncrypted(true);
        }
        try {
            // Scheduling comes before storing, so a scheduling failure leaves the file untouched.
            schedule(task);
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
        ConfigMap stored = new ConfigMap();
        for (Iterator i = task.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Null attributes are left out, and list values are stored as their toString text.
            if (e.getValue() != null) {
                stored.put(e.getKey(), e.getValue() instanceof List ? e.getValue().toString() : e.getValue());
            }
        }
        // The task is stored under the JobKey text, which Quartz writes as group.name.
        tasks().put(key.toString(), stored);
        serialize(settings, configFile);
    }

    private void schedule(ScheduleTagData task) throws SchedulerException {
        org.quartz.Scheduler s = getSchedulerInstance(task.isClustered());
        JobKey key = task.getJobdetail().getKey();
        // The old job is deleted first, because Quartz refuses to schedule a job whose key already
        // exists.
        s.deleteJob(key);
        running.put(key, task);
        if (task.getTrigger() == null) {
            // a chained task runs only when run
            s.addJob(task.getJobdetail(), true);
        } else {
            s.scheduleJob(task.getJobdetail(), task.getTrigger());
            // Read after scheduleJob, which sets the trigger's first fire time.
            task.setNextfire(task.getTrigger().getNextFireTime());
        }
        if (ScheduleTagData.PAUSED.equals(task.getStatus())) {
            // The pause is applied again after every schedule, so a paused task stays paused
            // through restarts and updates.
            s.pauseJob(key);
        }
    }

    public synchronized void deleteTask(String task, String group, String mode) {
        JobKey key = key(task, group, mode);
        // Throws for an unknown task before the scheduler or the file is touched.
        task(key);
        try {
            getSchedulerInstance(false).deleteJob(key);
        } catch (SchedulerException e) {
            throw new ServiceRuntimeException(e);
        }
        running.remove(key);
        tasks().remove(key.toString());
        serialize(settings, configFile);
    }

    public synchronized void pauseTask(String task, String group, String mode) {
        setPaused(key(task, group, mode), true);
    }

    public synchronized void resumeTask(String task, String group, String mode) {
        setPaused(key(task, group, mode), false);
    }

    /** Runs a task now: the URL it names is requested once. */
    public void runCall(String task, String group, String mode) {
        ScheduleTagData data;
        // Only the lookup holds the lock; the request runs outside it, so a slow URL does not
        // block other task calls.
        synchronized (this) {
            data = task(key(task, group, mode));
        }
        try {
            run(data);
        } catch (IOException e) {
            // Unlike runTask, a manual run reports its failure to the caller.
            throw new ServiceRuntimeException(e);
        }
    }

    /** A task's trigger fired (CronTask). */
    void runTask(JobKey key, Date nextFire) {
        ScheduleTagData data;
        synchronized (this) {
            data = running.get(key);
        }
        // A trigger that fires for a task no longer in running, for example one deleted meanwhile,
        // does nothing.
        if (data == null) {
            return;
        }
        data.setNextfire(nextFire);
        try {
            run(data);
        } catch (Exception e) {
            // Failures are only logged, because no caller waits for a fired run.
            CFLogs.SCHEDULER_LOG.error("Task " + data.getTask() + " failed: " + e);
        }
    }

    /**
     * Requests the task's URL; with publish the answer is written to path/file. The time of the
     * run is stored.
     */
    private void run(ScheduleTagData data) throws IOException {
        HttpTag http = data.getHttpTag();
        if (http == null) {
            // A task without an HttpTag does nothing, and its last run time is not updated.
            return;
        }
        http.setLogFlag(false);
        HttpTag.HttpTagResponse answer = http.runCall();
        if (data.isPublish()) {
            // The whole answer replaces path/file as UTF-8 text.
            Files.write(new File(data.getPath(), data.getFile()).toPath(),
                    String.valueOf(answer.getFilecontent()).getBytes(StandardCharsets.UTF_8));
        }
        CFLogs.SCHEDULER_LOG.info("Task " + data.getTask() + " requested " + data.getUrl() + ": " + answer.getStatusCode());
        data.setLastfire(new Date());
        synchronized (this) {
            Map stored = (Map) tasks().get(data.getJobdetail().getKey().toString());
            // A task removed during the request has no stored map, so its run time is not written.
            if (stored != null) {
                // Copied from the data map, so the stored value has the same form as the task's
                // own value.
                stored.put("lastfire", data.get("lastfire"));
                serialize(settings, configFile);
            }
        }
    }

    /** Pauses the tasks of a group in a mode, or every task when all is set. */
    public synchronized void pauseAllTasks(String group, String mode, boolean all) throws ServiceException {
        setAllPaused(group, mode, all, true);
    }

    public synchronized void resumeAllTasks(String group, String mode, boolean all) throws ServiceException {
        setAllPaused(group, mode, all, false);
    }

    public synchronized QueryTable listTasks(String task, String group, String mode) throws ServiceException {
        String[] columns = { "task", "group", "mode", "url", "interval", "crontime", "start_date", "start_time", "status", "lastfire", "nextfire" };
        List<ScheduleTagData> found = new ArrayList<ScheduleTagData>();
        // Owner plus delimiter, upper-cased. A task whose group does not begin with this prefix is
        // never listed, so one owner never sees another owner's tasks.
        String prefix = (owner(mode) + CronUtil.getTasknameDelimiter()).toUpperCase();
        for (Map.Entry<JobKey, ScheduleTagData> e : running.entrySet()) {
            JobKey key = e.getKey();
            // A blank group filter or task filter matches every task of the owner.
            if (key.getGroup().startsWith(prefix)
                    && (CronUtil.stringNullCheck(group) || key.getGroup().equals(CronUtil.getFullGroupName(group, owner(mode))))
                    && (CronUtil.stringNullCheck(task) || key.getName().equals(CronUtil.getJobname(task)))) {
                found.add(e.getValue());
            }
        }
        QueryTable table = new QueryTable(found.size(), columns);
        for (int row = 0; row < found.size(); row++) {
            ScheduleTagData data = found.get(row);
            for (int col = 0; col < columns.length; col++) {
                // QueryTable rows and columns count from 1, and a missing attribute becomes an
                // empty string.
                table.setField(row + 1, col + 1, data.get(columns[col]) == null ? "" : data.get(columns[col]));
            }
        }
        return table;
    }

    /**
     * Returns "true" when the file's extension is one of the comma-separated "allowedExtensions"
     * that a task may write its output to, else the extension.
     */
    public String checkAllowedFileExtensions(String file) throws ServiceException {
        // Commas around the list make each entry match whole: "txt,log" becomes ",txt,log,", so
        // "x.LOG" gives "true" but "x.og" gives "og", and a name without a dot gives "". Entries
        // are compared as written, spaces included.
        String allowed = "," + String.valueOf(settings.get("allowedExtensions")).toLowerCase() + ",";
        int dot = file.lastIndexOf('.');
        String ext = dot < 0 ? "" : file.substring(dot + 1).toLowerCase();
        return ext.length() > 0 && allowed.indexOf("," + ext + ",") >= 0 ? "true" : ext;
    }

    /** The stored tasks, each a map of the task's attributes. */
    private Map tasks() {
        // Creates the tasks map the first time it is needed, so later calls always find one.
        Map tasks = (Map) settings.get("tasks");
        if (tasks == null) {
            tasks = new ConfigMap();
            settings.put("tasks", tasks);
        }
        return tasks;
    }

    /** The application of an application-mode task run from an application, else the server. */
    private static String owner(String mode) {
        String app = CronUtil.getApplicationName();
        // Mode "server" in any case, or no current application, means the server's name.
        return app == null || "server".equalsIgnoreCase(mode) ? CronUtil.getServerName() : app;
    }

    private static JobKey key(String task, String group, String mode) {
        // A blank task name is an error for every caller that builds a key.
        if (CronUtil.stringNullCheck(task)) {
            throw new ServiceRuntimeException(new ServiceException("No task given"));
        }
        return new JobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(group, owner(mode)));
    }

    private ScheduleTagData task(JobKey key) {
        ScheduleTagData t = running.get(key);
        if (t == null) {
            throw new ServiceRuntimeException(new ServiceException("No such task: " + key.getName()));
        }
        return t;
    }

    private void setPaused(JobKey key, boolean paused) {
        ScheduleTagData data = task(key);
        try {
            if (paused) {
                // Quartz is changed first, so a failure leaves the recorded status as it was.
                getSchedulerInstance(false).pauseJob(key);
            } else {
                getSchedulerInstance(false).resumeJob(key);
            }
        } catch (SchedulerException e) {
            throw new ServiceRuntimeException(e);
        }
        data.setStatus(paused ? ScheduleTagData.PAUSED : ScheduleTagData.RESUMED);
        Map stored = (Map) tasks().get(key.toString());
        // The in-memory status changes even when no stored map exists, and the file is written
        // either way.
        if (stored != null) {
            stored.put("status", data.getStatus());
        }
        serialize(settings, configFile);
    }

    private void setAllPaused(String group, String mode, boolean all, boolean paused) {
        String full = CronUtil.getFullGroupName(group, owner(mode));
        // Loops over a copy of the keys; with all set, every task of every owner is changed.
        for (JobKey key : new ArrayList<JobKey>(running.keySet())) {
            if (all || key.getGroup().equals(full)) {
                setPaused(key, paused);
            }
        }
    }
}
