package com.icesoft.util.trackers;

import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * Stand-in for the base of the load trackers, from the utilities of the browser engine (outside
 * code that no registry serves): it keeps the listeners that a tracker tells.
 */
public abstract class AbstractTracker implements PropertyChangeListener {
    protected Vector trackerListeners = new Vector();

    public void addTrackerListener(RenderDoneTrackerListener listener) {
        trackerListeners.addElement(listener);
    }

    public abstract void forceReset(int resolutionType, String msg);

    public abstract void notifyListeners(int resolutionType, String msg);
}
