/*
 * Gives a chart series a default colour, used for both its background and line colour and picked
 * from a fixed palette by series number, unless the series already has a background colour.
 */
package coldfusion.graph;

import java.util.Map;

/**
 * The default look of a chart series: its color from the default palette, by series number, unless
 * the series already has one.
 */
public class StyleApplicator {
    private static final String[] PALETTE = { "#1F77B4", "#FF7F0E", "#2CA02C", "#D62728", "#9467BD", "#8C564B",
            "#E377C2", "#7F7F7F", "#BCBD22", "#17BECF" };

    public static void applyStyle(int seriesNum, Map<String, Object> graph, Map<String, Object> series, String chartType) {
        if (series.get("background-color") != null)
            return;
        // The index wraps around the palette: with ten entries, series 12 gets entry 2, the same
        // as series 2.
        String color = PALETTE[seriesNum % PALETTE.length];
        series.put("background-color", color);
        series.put("line-color", color);
    }
}
