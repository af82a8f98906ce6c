/*
 * Setter interface for one chart series: the query and column names its points come from, its type
 * and styling, and single points added through addDataPoint.
 */
package coldfusion.graph;

import java.sql.ResultSet;

/**
 * The properties of one chart series, as cfchartseries sets them.
 */
public interface IChartSeries {
    void setQuery(ResultSet query);

    void setLabel(String label);

    void setItemColumn(String itemColumn);

    void setValueColumn(String valueColumn);

    void setZColumn(String zColumn);

    void setChartType(String type);

    void setForeColor(String color);

    void setColorList(String colorList);

    void setPaintStyle(String paintStyle);

    void setMarkerStyle(String markerStyle);

    void setDataLabelStyle(String dataLabelStyle);

    void addDataPoint(GraphDataPoint dataPoint);
}
