package ice.storm;

/**
 * Stand-in for the browser engine's content handler of a viewport (a renderer that no registry
 * serves); it renders nothing.
 */
public class Pilot {
}
