package ice.pilots.notsupported;

import ice.storm.Pilot;

/**
 * Stand-in for the browser engine's handler of content it cannot show (a renderer that no
 * registry serves).
 */
public class ThePilot extends Pilot {
}
