/*
 * Resolves CFML color names to hex strings through a static table filled once when the class
 * loads. It also defines the exceptions chart code throws for bad colors, chart types and marker
 * styles, each keeping the rejected value in a public field.
 */
package coldfusion.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Chart colors by name, and the errors of chart attribute values.
 */
public class GraphCommon {
    private static final Map<String, String> COLORS = new HashMap<String, String>();
    static {
        String[] names = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime",
                "olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };
        String[] hex = { "#000000", "#C0C0C0", "#808080", "#FFFFFF", "#800000", "#FF0000", "#800080", "#FF00FF",
                "#008000", "#00FF00", "#808000", "#FFFF00", "#000080", "#0000FF", "#008080", "#00FFFF", "#FFA500" };
        // names and hex are paired by index, so both arrays must keep the same length and order.
        for (int i = 0; i < names.length; i++)
            COLORS.put(names[i], hex[i]);
    }

    /**
     * The hex form (#RRGGBB) of a named color; UnsupportedColorException for any other name.
     */
    public static String getHexColor(String color) throws UnsupportedColorException {
        // The name is trimmed and lower-cased, so " Red " finds #FF0000. A null color, or a hex
        // string such as "#123456", raises UnsupportedColorException.
        String hex = color == null ? null : COLORS.get(color.trim().toLowerCase());
        if (hex == null)
            throw new UnsupportedColorException(color);
        return hex;
    }

    public static class UnsupportedColorException extends GraphException {
        public String color;

        public UnsupportedColorException(String color) {
            this.color = color;
        }
    }

    public static class InvalidChartTypeException extends GraphException {
        public String type;

        public InvalidChartTypeException(String type) {
            this.type = type;
        }
    }

    public static class InvalidMarkerStyleException extends GraphException {
        public String style;

        public InvalidMarkerStyleException(String style) {
            this.style = style;
        }
    }
}
