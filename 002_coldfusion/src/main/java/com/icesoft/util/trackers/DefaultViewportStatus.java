/*
 * Tracks whether one viewport's content has finished loading, marking it done once a
 * "contentLoading" event reports either "end" or "error", so a failed load also counts as
 * finished.
 */
package com.icesoft.util.trackers;

import java.beans.PropertyChangeEvent;

class DefaultViewportStatus implements ViewportStatus {
    private boolean contentLoaded;

    public void initProperties(boolean initStatus) {
	contentLoaded = initStatus;
    }

    public void processEvent(PropertyChangeEvent e) {
	String name = e.getPropertyName();
	String val = "";
	if (e.getNewValue() instanceof String) {
	    val = (String)e.getNewValue();
	}
	if (name.equals("contentLoading")) {
	    if (val.equals("end")) {
		contentLoaded = true;
	    }
	    if (val.equals("error")) {
		contentLoaded = true;
	    }
	}
    }

    public boolean isDone() {
	return contentLoaded;
    }
}
