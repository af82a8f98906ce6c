package ice.storm;

/**
 * Stand-in for an entry of the browser engine's back/forward history (a renderer that no registry
 * serves).
 */
public class HistoryEntry {
}
