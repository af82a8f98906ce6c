/*
 * Collects per-page error and timeout statistics from finished requests. record sends each request
 * that carries an error either to recordTimeOuts, for RequestTimedOutException, or to
 * recordErrors. Both fetch the shared PageStat from PageStatDictionary, update it and add it to a
 * set, so a page appears once in a report however often it fails. Timeouts also bump the timeouts
 * alert's counter. The getters turn the sets into Struct rows with the aliased name preferred, and
 * the reset methods clear the local sets and each PageStat's statistics.
 */
package coldfusion.monitor.error;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.alert.TimeoutsAlert;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestErrorMonitor {

	private Set timedOutRequests;
	private Set requestWithErrors;
	private Map lastError;
	/**
	 * These counters count events, not pages. For example, three failures of one page give a
	 * counter of 3 but one set entry, and getCurrentReportsSize reports 1.
	 */
	private long timedOutRequestsCounter;
	private int requestErrorsCounter;

	public RequestErrorMonitor(){
		lastError = new Struct();
		timedOutRequestsCounter = 0;
		requestErrorsCounter = 0;
		timedOutRequests = new HashSet();
		requestWithErrors = new HashSet();
	}

	/**
	 * Requests without an error, or without a template path, are ignored.
	 */
	public void record(RequestEvent e){
		if (e.getError() != null) {
			if (e.getRequestTemplatePath() == null) {
				// template path can't be null. This would restrict request from being profiled
				return;
			}
			Throwable ex = e.getError();
			if (ex instanceof RequestTimedOutException) {
				recordTimeOuts(e, ex);
			}
			else {
				recordErrors(e, ex);
			}
		}
	}


	public void recordErrors(RequestEvent e, Throwable t){

		PageStat pageStat = PageStatDictionary.getInstance().getPageStat(e.getRequestTemplatePath(), e.getRequestFunctionName(), e.getRequestMonitorData().getAliasParameters(), e.getRequestMonitorData().getUri(), e.getRequestMonitorData().getMethod());

		pageStat.updateErrorCount();
		// Builds "ClassName : message", leaving out the " : message" part when the message is
		// null.
		StringBuffer errBuff = new StringBuffer();
		if(t.getClass().getName()!=null)
			errBuff.append(t.getClass().getName());
		if(t.getMessage()!=null)
			errBuff.append(" : ").append(t.getMessage());
		pageStat.setLastError(errBuff.toString(), t);
		// Each error replaces lastError with a fresh map built from the page that just failed.
		lastError = toLastErrorMap(pageStat);
		requestWithErrors.add(pageStat);
		requestErrorsCounter++;
	}

	public void recordTimeOuts(RequestEvent e, Throwable t){
		PageStat pageStat = PageStatDictionary.getInstance().getPageStat(e.getRequestTemplatePath(), e.getRequestFunctionName(), e.getRequestMonitorData().getAliasParameters());
		pageStat.updateTimedOutCount(t);
		timedOutRequests.add(pageStat);
		timedOutRequestsCounter++;
		// notify alert manager
		MonitoringService ms = ServiceFactory.getMonitoringService();
		AlertManager am = ms.getAlertManager();
		TimeoutsAlert timeoutsAlert = (TimeoutsAlert)am.getAlertInstance("timeoutsalert");
		if(timeoutsAlert!=null){
			timeoutsAlert.incrementTimeoutsCount();
		}
	}

	public long getTimedOutRequestsCount(){
		return timedOutRequestsCounter;
	}

	public int getRequestErrorsCount(){
		return requestErrorsCounter;
	}

	public List getTimedOutRequests(){
		List returnList = new ArrayList();
		Iterator itr = timedOutRequests.iterator();
		PageStat stat = null;
		while(itr.hasNext()){
			stat = (PageStat)itr.next();
			returnList.add(toTimedOutRequestMap(stat));
		}
		return returnList;
	}

	/**
	 * TEMPLATEPATH uses the alias name when one is set, and a null function, URI or method becomes
	 * an empty string.
	 */
	public Map toTimedOutRequestMap(PageStat stat){
		Map map = new Struct();
		if(stat.getAliasedName()!=null){
			map.put("TEMPLATEPATH", stat.getAliasedName());
		}
		else{
			map.put("TEMPLATEPATH", stat.getTemplatePath());
		}
		map.put("FUNCTIONNAME", stat.getFunctionName()==null?"":stat.getFunctionName());
		map.put("URI", stat.getURI()==null?"":stat.getURI());
		map.put("METHOD", stat.getMethod()==null?"":stat.getMethod());
		map.put("TIMEOUTCOUNT", new Long(stat.getTimedOutCount()));
		map.put("LASTTIMEEXECUTED", stat.getLastTimeExecuted());
		map.put("AVGTIME", new Double(stat.getAvgResponseTime()));
		map.put("AVGREQUESTSIZE", new Double(stat.getEstimatedMemory().getAvg()));

		return map;
	}

	public List getTimeOutHistoryData(String templatePath, String functionName){
		List data = null;
		// An unknown page yields an empty list rather than null.
		PageStat pageStat = PageStatDictionary.getInstance().findPageStat(templatePath, functionName);
		if(pageStat == null){
			data = new ArrayList();
		}
		else
			data = pageStat.getTimeoutDetails();
		return data;
	}


	public List getRequestWithErrors(){
		List returnList = new ArrayList();
		Iterator itr = requestWithErrors.iterator();
		PageStat stat = null;
		while(itr.hasNext()){
			stat = (PageStat)itr.next();
			returnList.add(toRequestErrorMap(stat));
		}
		return returnList;
	}

	public Map toRequestErrorMap(PageStat stat){
		Map map = new Struct();
		// check if template was aliased
		if(stat.getAliasedName()!=null){
			map.put("TEMPLATEPATH", stat.getAliasedName());
		}
		else{
			map.put("TEMPLATEPATH", stat.getTemplatePath());
		}
		map.put("FUNCTIONNAME", stat.getFunctionName()==null?"":stat.getFunctionName());
		map.put("URI", stat.getURI()==null?"":stat.getURI());
		map.put("METHOD", stat.getMethod()==null?"":stat.getMethod());

		map.put("ERRORCOUNT", new Long(stat.getErrorCount()));
		map.put("LASTERRORAT", stat.getLastErrorAt());

		return map;
	}

	public List getErrorHistoryData(String templatePath, String functionName){
		List data = null;
		PageStat pageStat = PageStatDictionary.getInstance().findPageStat(templatePath, functionName);
		if(pageStat == null){
			data = new ArrayList();
		}
		else
			data = pageStat.getErrorDetails();
		return data;
	}

	/**
	 * Unlike the other row builders, this one keeps FUNCTIONNAME as null when it is missing.
	 */
	public Map toLastErrorMap(PageStat stat){
		Map map = new Struct();
		// check if template was aliased
		if(stat.getAliasedName()!=null){
			map.put("TEMPLATEPATH", stat.getAliasedName());
		}
		else{
			map.put("TEMPLATEPATH", stat.getTemplatePath());
		}
		map.put("FUNCTIONNAME", stat.getFunctionName());
		map.put("LASTERRORAT", stat.getLastErrorAt());
		map.put("LASTERROR", stat.getLastError());

		return map;
	}

	/**
	 * The dictionary-wide pass also clears timeout data on pages that are not in the local set.
	 */
	public void resetTimeOutStats(){
		timedOutRequestsCounter = 0;
		timedOutRequests = new HashSet();
		Iterator pages = PageStatDictionary.getInstance().getAllPageStats();
		while(pages.hasNext()){
			PageStat stat = (PageStat)pages.next();
			stat.resetTimeOutStats();
		}
	}

	public void resetErrorStats(){
		requestWithErrors = new HashSet();
		Iterator pages = PageStatDictionary.getInstance().getAllPageStats();
		while(pages.hasNext()){
			PageStat stat = (PageStat)pages.next();
			stat.resetErrorStats();
		}
	}

	public void resetLastError(){
		lastError = new Struct();
	}

	/**
	 * Reset all stats
	 */
	public void reset() {
		resetTimeOutStats();
		resetErrorStats();
		resetLastError();
	}

	/**
	 * These sizes count distinct pages, not events.
	 */
	public Map getCurrentReportsSize(){
		Map map = new Struct();
		map.put("TIMEDOUTREQUESTCNT", new Long(timedOutRequests.size()));
		map.put("REQUESTCNTWITHERRORS", new Long(requestWithErrors.size()));
		return map;
	}

	/**
	 * @return last error
	 */
	public Map getLastError(){
		return lastError;
	}
}
