package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Stand-in for the browser engine's back/forward history (a renderer that no registry serves); it
 * listens to the engine's loads.
 */
public interface HistoryManager extends PropertyChangeListener {
}
