/*
 * Holds one chart point: the label, value and optional z value are set once in the constructor
 * into final fields and only read afterwards.
 */
package coldfusion.graph;

/**
 * One point of a chart series: its item (label), value and optional z value.
 */
public class GraphDataPoint {
    private final String item;
    private final Object value;
    private final Object zValue;

    public GraphDataPoint(String item, Object value, Object zValue) {
        this.item = item;
        this.value = value;
        this.zValue = zValue;
    }

    public String getItem() {
        return item;
    }

    public Object getValue() {
        return value;
    }

    public Object getZValue() {
        return zValue;
    }
}
