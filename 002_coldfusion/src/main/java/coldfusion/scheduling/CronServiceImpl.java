package coldfusion.scheduling;

import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Iterator;

/**
 * The scheduled task service: the tasks and settings of neo-cron.xml.
 */
public class CronServiceImpl extends ServiceBase implements CronService {

    private final File configFile;
    private ConfigMap settings;

    public CronServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    public void deleteTask(String task, String group, String mode) {
        if (tasks().remove(key(task, group, mode)) != null) {
            serialize(settings, configFile);
        }
    }

    public void pauseTask(String task, String group, String mode) {
        setPaused(task(task, group, mode), true);
    }

    public void resumeTask(String task, String group, String mode) {
        setPaused(task(task, group, mode), false);
    }

    /**
     * Runs a task now: the URL it calls is requested once.
     */
    public void runCall(String task, String group, String mode) {
        Map t = task(task, group, mode);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) t.get("url")).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * Pauses the tasks of a group in a mode, or every task when all is set.
     */
    public void pauseAllTasks(String group, String mode, boolean all) {
        setAllPaused(group, mode, all, true);
    }

    public void resumeAllTasks(String group, String mode, boolean all) {
        setAllPaused(group, mode, all, false);
    }

    /**
     * Returns the file when its extension is one of the comma-separated "allowedExtensions" that
     * a task may write its output to.
     */
    public String checkAllowedFileExtensions(String file) throws ServiceException {
        String allowed = "," + String.valueOf(settings.get("allowedExtensions")).toLowerCase() + ",";
        int dot = file.lastIndexOf('.');
        if (dot < 0 || allowed.indexOf("," + file.substring(dot + 1).toLowerCase() + ",") < 0) {
            throw new ServiceException("File extension not allowed: " + file);
        }
        return file;
    }

    /**
     * The tasks, each a map under "mode.group.task" holding at least "url" and "paused".
     */
    private Map tasks() {
        Map tasks = (Map) settings.get("tasks");
        if (tasks == null) {
            tasks = new ConfigMap();
            settings.put("tasks", tasks);
        }
        return tasks;
    }

    private static String key(String task, String group, String mode) {
        return (mode + "." + group + "." + task).toLowerCase();
    }

    private Map task(String task, String group, String mode) {
        Map t = (Map) tasks().get(key(task, group, mode));
        if (t == null) {
            throw new ServiceRuntimeException(new ServiceException("No such task: " + task));
        }
        return t;
    }

    private void setPaused(Map task, boolean paused) {
        task.put("paused", Boolean.valueOf(paused));
        serialize(settings, configFile);
    }

    private void setAllPaused(String group, String mode, boolean all, boolean paused) {
        String prefix = (mode + "." + group + ".").toLowerCase();
        for (Iterator i = tasks().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (all || ((String) e.getKey()).startsWith(prefix)) {
                ((Map) e.getValue()).put("paused", Boolean.valueOf(paused));
            }
        }
        serialize(settings, configFile);
    }
}
