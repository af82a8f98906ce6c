package coldfusion.graph;

/**
 * Constants shared by the chart classes.
 */
public interface IChartConstants {
}
