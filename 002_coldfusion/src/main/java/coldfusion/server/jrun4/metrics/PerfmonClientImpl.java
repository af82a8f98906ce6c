/*
 * Pushes page-hit, database, queue, error, byte and timing counters from the metrics service into
 * a native performance-monitor library. The library is loaded only on Windows. load must run
 * before start, because config is assigned only there; load also turns cfperfmon.pullfreq from
 * seconds into milliseconds. start requeues this task one period ahead and calls the native
 * initialization. Each run pushes the current values and queues itself again until stop calls
 * cleanUp and cancels the task.
 */
package coldfusion.server.jrun4.metrics;

import coldfusion.server.ConfigMap;
import coldfusion.server.MetricsService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.LibMissingException;

import java.io.File;
import java.util.Hashtable;

public final class PerfmonClientImpl extends ServiceBase implements Runnable {
   private ConfigMap config;
   private File configFile;
   private long schedule_time;
   
   static {
      // On other systems no library is loaded; on Windows any load failure, errors included, is
      // rethrown as LibMissingException during class initialization.
      if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS"))
         try {
            System.loadLibrary("PerfmonClient");
         } catch (Throwable tLibraryProblem) {
            throw new LibMissingException(tLibraryProblem.toString());
         }
   }
    
   public PerfmonClientImpl(File configFile) {          
        this.configFile = configFile;        
   }

   public void start() throws ServiceException {          
        super.start();
        try {
            //Set the schedule time in milliseconds
            setSchedule(((Number)config.get("cfperfmon.pullfreq")).intValue());
            //Reset the task in the schedule queue...
            SchedulerService ss = ServiceFactory.getSchedulerService();
            // Cancelling first keeps a repeated start from leaving two queued copies of this task.
            ss.cancel(this);
            ss.schedule(this, System.currentTimeMillis() + getSchedule());
            initialization();
        } catch (Exception e) {
            throw new ServiceException(e);
        }        
   }
   
   public void stop() throws ServiceException {         
        try {
            cleanUp(); 
            SchedulerService ss = ServiceFactory.getSchedulerService();
            ss.cancel(this);                     
        } catch (Exception e) {            
            throw new ServiceException(e);
        }   
   } 

   public void load() throws ServiceException {
        try {
            // deserialize the config map
            this.config = (ConfigMap)deserialize(this.configFile);                                    
            // pullfreq is read as a Number of seconds, so a value of 5 becomes a 5000 ms period.
            setSchedule(((Number)config.get("cfperfmon.pullfreq")).intValue());
        } catch(Exception ex) {
            throw new ServiceException(ex);
        }        
    }

    private synchronized long getSchedule() {
        return schedule_time;
    }
    
    private synchronized void setSchedule(int sched) {
        // getSchedule and setSchedule are synchronized because the scheduler thread reads the
        // period while load or start may rewrite it.
        schedule_time = sched * 1000;
    }
        
    public void run() { 
        MetricsService ms = ServiceFactory.getMetricsService();
        if ( ms != null) {
            Hashtable data = ms.getPerfmonMetrics();         
            // A missing service or an empty table skips the update but still reschedules below;
            // each of the ten counters must be a decimal string for Long.parseLong.
            if ( data != null && !data.isEmpty() ) {
                setClientData("PageHits",Long.parseLong( (String) data.get("PageHits")));
                setClientData("ReqQueued",Long.parseLong( (String) data.get("ReqQueued")));
                setClientData("DBHits",Long.parseLong( (String) data.get("DBHits")));
                setClientData("ReqRunning",Long.parseLong( (String) data.get("ReqRunning")));
                setClientData("errorCount",Long.parseLong( (String) data.get("errorCount")));
                setClientData("BytesIn",Long.parseLong( (String) data.get("BytesIn")));            
                setClientData("BytesOut",Long.parseLong( (String) data.get("BytesOut")));
                setClientData("AvgQueueTime",Long.parseLong( (String) data.get("AvgQueueTime")));
                setClientData("AvgDBTime",Long.parseLong( (String) data.get("AvgDBTime")));
                setClientData("AvgReqTime",Long.parseLong( (String) data.get("AvgReqTime")));
            } 
        }
        SchedulerService ss = ServiceFactory.getSchedulerService();
        // Each run queues the next one a full period from now, which is what keeps polling going.
        ss.schedule(this, System.currentTimeMillis() + getSchedule());
    }
    
    public void setClientData(String name, long value) {
        try {    
            // Exceptions from the native update are dropped, so one failing counter does not stop
            // the remaining calls in run.
            upDate (name, value);   
        } catch(Exception e) {
        }         
    } 

   
   //JNI Method definitions
   public native void initialization () throws Exception;
   public native void cleanUp () throws Exception;
   public native void upDate(String name,long value) throws Exception ;
}
