package coldfusion.graph;

/**
 * A series of chart data handed to a chart as a whole.
 */
public interface GraphDataSeries {
}
