/*
 * Periodically samples thread-pool, request, byte and session figures from a TomcatMetrics source
 * and writes them, with JVM free and total memory, as one line to the metrics log. load
 * deserializes the config map and converts cfmetrics.pullfreq from seconds to milliseconds.
 * start(TomcatMetrics) then stores the source, rereads the period and queues this task one period
 * ahead. Each run logs and requeues itself until stop cancels it.
 */
package coldfusion.server.jrun4.metrics;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.MetricsService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.tomcat.metrics.TomcatMetrics;

import java.io.File;
import java.util.Map;

public class TomcatMetricsImpl extends ServiceBase implements Runnable
{

    private File configFile = null;
    private ConfigMap config;
    private long schedule_time;
    private TomcatMetrics tcmetrics;
    
    /* 
     * Constructor method for TomcatMetricsService
     */
    public TomcatMetricsImpl (File configFile)
    {
        this.configFile = configFile;
    }
    
    /*
     * Starts the service and schedules metrics collection from the given Tomcat metrics source
     */
    public void start( TomcatMetrics metrics) throws ServiceException
    {
        super.start();
        
        try {
            tcmetrics = metrics;
            // config is assigned only in load, so load has to run before this start; the period
            // read here replaces the one set there, and a pullfreq of 10 becomes 10000 ms.
            setSchedule(((Number)config.get("cfmetrics.pullfreq")).intValue());
            
            //Reset the task in the schedule queue...
            SchedulerService ss = ServiceFactory.getSchedulerService();
            // Cancelling first prevents a second start from leaving two queued copies of this
            // task.
            ss.cancel(this);
            ss.schedule(this, System.currentTimeMillis() + getSchedule());
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }
    
    /*
     * Method to stop TomcatMetricsService
     */
    public void stop() throws ServiceException
    { 
        try {
            SchedulerService ss = ServiceFactory.getSchedulerService();
            ss.cancel(this);
        }
        catch(Exception e) {
            throw new ServiceException(e);
        }
    }
    
    /*
     * Method to load Configuration_Map
     */
    public void load() throws ServiceException
    {
        try {
            // deserialize the config map
            this.config = (ConfigMap)deserialize(this.configFile);                                    
            setSchedule(((Number)config.get("cfmetrics.pullfreq")).intValue());
        } catch(Exception ex) {
            throw new ServiceException(ex);
        }
     }
    
    private synchronized long getSchedule() {        
        return schedule_time;   
    }
    
    private synchronized void setSchedule(int sched) {        
        // Converts seconds to milliseconds; synchronized because the scheduler thread reads the
        // value while start or load may change it.
        schedule_time = sched * 1000;      
    }
    
    /* 
     * Collects and logs the metrics, then reschedules itself after pullFreq
     */
    public void run() {
        try{
            MetricsService ms = ServiceFactory.getMetricsService();
            
            // The log line is written only when a metrics service is registered, although that
            // service is not otherwise used here.
            if (ms != null)   
            {
                tcmetrics.collectMetrics();
                Map<String,Object> data = tcmetrics.getMetrics();
                Map<String,Object> sessiondata = tcmetrics.getSessionMetrics(); 
                StringBuilder sb = new StringBuilder("Max threads: ");
                
                // A key missing from either map is appended as the text null, since
                // StringBuilder.append accepts null objects.
                sb.append(data.get("maxThreads")).append(" ");
                sb.append("Current thread count: ").append(data.get("currentThreadCount")).append(" ");
                sb.append("Current thread busy: ").append(data.get("currentThreadsBusy")).append(" ");
                sb.append("Max processing time: ").append(data.get("processingTime")).append(" ");
                sb.append("Request count: ").append(data.get("requestCount")).append(" ");
                sb.append("Error count: ").append(data.get("errorCount")).append(" ");
                sb.append("Bytes received: ").append(data.get("bytesReceived")).append(" ");
                sb.append("Bytes sent: ").append(data.get("bytesSent")).append(" ");
                sb.append("Free memory: ").append(Long.valueOf(Runtime.getRuntime().freeMemory())).append(" ");
                sb.append("Total memory: ").append(Long.valueOf(Runtime.getRuntime().totalMemory())).append(" ");
                sb.append("Active Sessions: ").append(sessiondata.get("activeSessions"));
                    
                CFLogs.METRICS_LOG.info(sb.toString());
            }
            
        }
        catch (Exception e){
            // silent fail        
        } 
        
        // Any failure while collecting or logging, including a null source before start, is
        // swallowed above, so the task always reaches this point and requeues itself one period
        // later.
        SchedulerService ss = ServiceFactory.getSchedulerService();
        ss.schedule(this, System.currentTimeMillis() + getSchedule());
    }
  
}
