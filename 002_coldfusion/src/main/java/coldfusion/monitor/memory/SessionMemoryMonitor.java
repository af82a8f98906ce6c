/*
 * Keeps a bounded list of the sessions with the largest estimated memory, filtered by a threshold,
 * and stores only app-name/session-id keys, not the scopes. Keys arrive through record, either
 * from the current request's hidden SESSION scope or from a scope passed in. They leave through
 * onSessionExpired, reset, or when ranking finds that a listed session is gone or expired. Every
 * comparison looks memory up live through SessionTracker, so ranking uses each session's current
 * estimate rather than a stored snapshot. Recording does nothing while MemoryMonitor is disabled.
 */
package coldfusion.monitor.memory;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.monitor.util.MonitorList;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;

import java.util.Iterator;
import java.util.List;

public class SessionMemoryMonitor {
    
    private TopMemoryUsedSessions topMemoryUsedSessions;

    public SessionMemoryMonitor(){
        topMemoryUsedSessions = new TopMemoryUsedSessions();
    }
    
    public void record(RequestEvent e){
        if(!MemoryMonitor.isEnabled()){
            return;
        }
        
        // Reads the session scope of the request running on this thread; a missing value or one
        // that is not a SessionScope is ignored.
        Scope scope = (Scope)FusionContext.getCurrent().hiddenScope.get("SESSION");
        if(scope != null && scope instanceof SessionScope){
            record((SessionScope)scope);
        }
    }
    
    /**
     * Record memory usage for a complete session. 
     */
    public void record(SessionScope sessionScope){
        if(!MemoryMonitor.isEnabled()){
            return;
        }

        String appName = sessionScope.getAppName();
        String sessionId = sessionScope.getSessionId();
        // The id is normalized with extractSessionId both here and in onSessionExpired, so the key
        // added and the key later removed are built the same way and can match.
        sessionId = SessionTracker.extractSessionId(appName, sessionId);
        SessionKeyObject sessionKey = new SessionKeyObject(appName, sessionId);
        
        topMemoryUsedSessions.add(sessionKey);        

    }
    
    public void reset(){
        topMemoryUsedSessions.clear();
    }
    
    public void onSessionExpired(String appName, String sessionId){
        sessionId = SessionTracker.extractSessionId(appName, sessionId);
        topMemoryUsedSessions.remove(new SessionKeyObject(appName, sessionId));        
    }
    
    public List getTopMemoryUsedSessions(){
        return topMemoryUsedSessions.getList();
    }
    
    public long getTrackedMemoryThreshold(){
        return topMemoryUsedSessions.getThreshold();
    }
    
    public void setTrackedMemoryThreshold(long threshold){
        topMemoryUsedSessions.setThreshold(threshold);        
    }

    public void setMonitoredListSize(int size){
        topMemoryUsedSessions.setMaxSize(size);
    }

    public int getMonitoredListSize(){
        return topMemoryUsedSessions.getMaxSize();
    }
    
    /**
     * The source for reload is getSourceData below, which returns every session key SessionTracker
     * holds.
     */
    public void reload() {
        topMemoryUsedSessions.reload(false);
    }
    
    //This wrapper class is used to pass out info on only active sessions, 
    //if a session has expired in topMemoryUsedSessions, it is removed.
    private class TopMemoryUsedSessions extends LongThresholdMonitorList{
        
        /**
         * Ranks two keys by their sessions' current estimated memory and returns true when the
         * candidate's estimate is smaller. A listed session that is gone or expired is removed
         * first, and false is returned without looking at the candidate.
         */
        protected boolean compare(Object toInsert, Object fromList) {
            SessionKeyObject fromSessionKeyObj = (SessionKeyObject) fromList;
            SessionScope fromListScope = SessionTracker.getSession(fromSessionKeyObj.getAppName(), fromSessionKeyObj.getSessionId());
            
            if((fromListScope == null) || fromListScope.expired()){
                remove(fromList);
                return false; //do nothing, just removed an expired element
            }
            
            boolean compareStatus = false;
            SessionKeyObject toSessionKeyObj = (SessionKeyObject) toInsert;
            SessionScope toInsertScope = SessionTracker.getSession(toSessionKeyObj.getAppName(), toSessionKeyObj.getSessionId());
            
            if(toInsertScope != null && !toInsertScope.expired()){
                MemoryTracker toInsertMT = toInsertScope.getMemoryTracker();
                MemoryTracker fromListMT = fromListScope.getMemoryTracker();
                compareStatus = toInsertMT.getEstimatedMemory() < fromListMT.getEstimatedMemory();
                
                return compareStatus;
            }
            // Reached only when the candidate's own session is missing or expired, so the base
            // list is told to abandon this insert.
            throw new MonitorList.AbortInsertException();
        }
        
        protected Iterator getSourceData() {
            return SessionTracker.getSessionKeyObjects();
        }

        /**
         * Returns true when the estimate is zero or below threshold, and also when the session is
         * missing or expired, because the default stays true. Example: with threshold 20480, an
         * estimate of 15000 gives true and 30000 gives false.
         */
        protected boolean compareThreshold(Object toInsert) {
            boolean compare = true;
            SessionKeyObject toSessionKeyObj = (SessionKeyObject) toInsert;
            SessionScope toInsertScope = SessionTracker.getSession(toSessionKeyObj.getAppName(), toSessionKeyObj.getSessionId());
            
            if(toInsertScope != null && !toInsertScope.expired()){
                long estimatedMem = toInsertScope.getMemoryTracker().getEstimatedMemory();
                compare =  estimatedMem==0 || estimatedMem<threshold;
            }
            return compare;
        }
        
    }

}
