/*
 * Listens to viewport property changes, keeps one status object per viewport id in vps, and tells
 * registered listeners when every tracked viewport is done or the watched viewport fails. A
 * "contentLoading" "begin" on the watched viewport clears all tracked state and restarts the
 * timer. Each event is then passed to that viewport's status object. Once allViewportsDone
 * succeeds, forceReset clears state and notifies with code 0 and the elapsed time; a load error on
 * the watched viewport notifies with code 1 and an error text.
 */
package com.icesoft.util.trackers;

import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;

public class RenderDoneTracker extends AbstractTracker {
    private String viewportId;
    /**
     * When true, listener notification is deferred to a separate thread via PaintNap instead of
     * happening on the caller's thread.
     */
    private boolean sleepForPaint;
    private long startTime;
    protected Hashtable vps;
    
    public RenderDoneTracker(String viewportId) {
	this(viewportId, true);
    }

    public RenderDoneTracker(String viewportId, boolean sleepForPaint) {
	this.viewportId = viewportId;
	vps = new Hashtable();
	this.sleepForPaint = sleepForPaint;
    }

    private synchronized void reset() {
	startTime = 0L;
	vps.clear();
    }

    /**
     * State is cleared before listeners are notified, so a later event starts from an empty map;
     * with sleepForPaint the notification arrives asynchronously about 200 ms later.
     */
    public void forceReset(int resolutionType, String msg) {
	reset();
	if (sleepForPaint) {
	    PaintNap nap = new PaintNap(this, resolutionType, msg);
	    Thread monitorThread = new Thread(nap, "Paint nap");
	    monitorThread.start();
	} else {
	    notifyListeners(resolutionType, msg);
	}
    }

    public void propertyChange(PropertyChangeEvent e) {
	synchronized (this) {
	    Viewport v = (Viewport)e.getSource();
	    String location = v.getLocation();
	    String vid = v.getId();
	    String name = e.getPropertyName();
	    String val = "";
	    if (e.getNewValue() instanceof String) {
		val = (String)e.getNewValue();
	    }
	    ViewportStatus status = (ViewportStatus)vps.get(vid);
	    if (name.equals("contentLoading")) {
		if (val.equals("begin")) {
		    if (viewportId.equals(vid)) {
			reset();
			startTime = System.currentTimeMillis();
		    }
		    // A viewport without a pilot gets no status object here, so it is not counted by
		    // allViewportsDone.
		    if (v.getPilot() != null) {
			status = createViewportStatus(v);
			vps.put(vid, status);
		    }
		}
		if (val.equals("error") && viewportId.equals(vid)) {
		    ContentLoader cl = (ContentLoader)e.getOldValue();
		    String errString = "ERROR encountered loading " + location + ": ";
		    if (cl != null) {
			errString += cl.getException().toString();
		    } else {
			errString += "Unknown error.";
		    }
		    forceReset(1, errString);
		    return;
		}
	    }
		
	    // A pilot known only after loading may change which status class createViewportStatus
	    // picks; the replacement starts with all its flags false.
	    if (name.equals("pilotLoading") && val.equals("end")) {
		// If the viewport is already tracked, recreate its status object.
		if (vps.containsKey(vid)) {
		    status = createViewportStatus(v);
		    vps.put(vid, status);
		}
	    }
	    
	    if (status != null) {
		// Let the status object process the event.
		status.processEvent(e);
		// Is everything done? If so, let's handle it!
		if (allViewportsDone()) {
		    long endTime = System.currentTimeMillis();
		    String msg = "Load and render of " + location + " complete in " + 
			(endTime - startTime)+" ms.";
		    forceReset(0, msg);
		}
	    }
	}
    }

    private ViewportStatus createViewportStatus(Viewport v) {
	ViewportStatus status;
	if (v.getPilot() instanceof ThePilot) {
	    status = new HTML4ViewportStatus();
	} else {
	    status = new DefaultViewportStatus();
	}
	return status;
    }

    private boolean allViewportsDone() {
	boolean allDone = true;
	// An empty map counts as not done, so no completion is reported before any viewport has begun
	// loading.
	if (vps.size() > 0) {
	    Enumeration items = vps.elements();
	    while (items.hasMoreElements()) {
		ViewportStatus item = (ViewportStatus)items.nextElement();
		if (!item.isDone()) {
		    allDone = false;
		    break;
		}
	    }
	} else {
	    allDone = false;
	}
	return allDone;
    }

    protected void paintNapDone() {
    }

    public synchronized void notifyListeners(int resolutionType, String msg) {
	Enumeration crowd = trackerListeners.elements();
	while (crowd.hasMoreElements()) {
	    RenderDoneTrackerListener listener = (RenderDoneTrackerListener)crowd.nextElement();
	    listener.renderingDone(viewportId, resolutionType, msg);
	}
    }
}
