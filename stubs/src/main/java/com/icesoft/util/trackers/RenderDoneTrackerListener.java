package com.icesoft.util.trackers;

/**
 * Stand-in for the listener told when a page is loaded and drawn, from the utilities of the
 * browser engine (outside code that no registry serves).
 */
public interface RenderDoneTrackerListener {
    void renderingDone(String viewportId, int resolutionType, String msg);
}
