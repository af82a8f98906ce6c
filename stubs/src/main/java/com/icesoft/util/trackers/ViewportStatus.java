package com.icesoft.util.trackers;

import java.beans.PropertyChangeEvent;

/**
 * Stand-in for the load state of one viewport, from the utilities of the browser engine (outside
 * code that no registry serves).
 */
public interface ViewportStatus {
    void initProperties(boolean initStatus);

    void processEvent(PropertyChangeEvent e);

    boolean isDone();
}
