/*
 * Looks up animation effect names case-insensitively in a fixed list and returns their 1-based
 * position.
 */
package coldfusion.graph;

/**
 * Maps chart attribute values of cfchart to the numbers the charting engine takes.
 */
public class ChartAttributeMapper {
    private static final String[] ANIMATE_EFFECTS = { "fade_in", "expand_vertical", "expand_top", "expand_bottom",
            "expand_left", "expand_right", "expand_horizontal", "slide_left", "slide_right", "slide_top", "slide_bottom" };

    /**
     * The engine's number of an animation effect (1 for the first), or -1 for an unknown name.
     */
    public static int getAnimateEffect(String effect) {
        for (int i = 0; i < ANIMATE_EFFECTS.length; i++) {
            // "FADE_IN" gives 1 and "slide_bottom" gives 11; a null name matches nothing and gives
            // -1.
            if (ANIMATE_EFFECTS[i].equalsIgnoreCase(effect))
                return i + 1;
        }
        return -1;
    }
}
