/*
 * Tracks an HTML4 viewport through three stages: content loaded, content rendered, and outstanding
 * images reaching "0". It reports done once all three are set or a loading error was seen. Events
 * arrive through processEvent, and an image count of "0" that arrives before rendering finishes is
 * ignored.
 */
package com.icesoft.util.trackers;

import java.beans.PropertyChangeEvent;

class HTML4ViewportStatus implements ViewportStatus {
    private boolean contentLoaded;
    private boolean contentRendered;
    private boolean imagesLoaded;
    private boolean loadingError;
    
    public HTML4ViewportStatus(boolean contentLoaded, boolean contentRendered, boolean imagesLoaded) {
	this.contentLoaded = contentLoaded;
	this.contentLoaded = contentLoaded;
	this.contentRendered = contentRendered;
	this.imagesLoaded = imagesLoaded;
    }

    public HTML4ViewportStatus() {
    }

    public void initProperties(boolean initStatus) {
	contentLoaded = contentRendered = imagesLoaded = loadingError = initStatus;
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
		loadingError = true;
	    }
	} else if (name.equals("contentRendering")) {
	    if (val.equals("finished")) {
		contentRendered = true;
	    }
	} else if (name.equals("outstandingImages")) {
	    // Images only count as loaded once rendering has finished.
	    if (contentRendered && val.equals("0")) {
		imagesLoaded = true;
	    }
	}
    }

    public boolean isDone() {
	// An error ends tracking at once; otherwise all three stages must have been observed.
	return loadingError || (contentLoaded && contentRendered && imagesLoaded);
    }
}
