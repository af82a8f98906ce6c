package ice.ri.common.print;

import ice.storm.Viewport;

/**
 * Stand-in for the browser engine's printing helpers (a renderer that no registry serves): the
 * stand-in shows no framesets.
 */
public class PrintUtilities {
    public static boolean isFrameset(Viewport viewport) {
        return false;
    }
}
