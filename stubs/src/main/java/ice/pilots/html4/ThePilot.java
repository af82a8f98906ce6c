package ice.pilots.html4;

import ice.storm.Pilot;

/**
 * Stand-in for the browser engine's HTML 4 content handler (a renderer that no registry serves);
 * it renders nothing.
 */
public class ThePilot extends Pilot {
}
