/*
 * Runs on its own thread to delay the tracker's listener notification by 200 ms, giving the
 * viewport time to paint before completion is announced.
 */
package com.icesoft.util.trackers;

class PaintNap implements Runnable {
    private RenderDoneTracker tracker;
    private int resolution;
    private String msg;

    public PaintNap(RenderDoneTracker tracker, int resolution, String msg) {
        this.tracker = tracker;
	this.resolution = resolution;
	this.msg = msg;
    }

    /**
     * Waits briefly before notifying the tracker's listeners.
     */
    public void run() {
	try {
	    Thread.sleep(200);
	    tracker.notifyListeners(resolution, msg);
	} catch (InterruptedException e) {
	}
    }
}
