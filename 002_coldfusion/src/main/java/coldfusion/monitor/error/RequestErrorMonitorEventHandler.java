/*
 * Passes each request-end event to the RequestErrorMonitor that was fetched once from the
 * monitoring service when the class was initialized.
 */
package coldfusion.monitor.error;

import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.RequestEvent;

public class RequestErrorMonitorEventHandler extends AbstractRequestMonitorEventHandler{
	private static RequestErrorMonitor rem = getRequestErrorMonitor();

	private static RequestErrorMonitor getRequestErrorMonitor(){
		if(monitoringService!=null) {
			return monitoringService.getRequestErrorMonitor();
		}
		else {
			return null;
		}
	}

	public void onRequestEnd(RequestEvent e) {
		rem.record(e);
	}

}
