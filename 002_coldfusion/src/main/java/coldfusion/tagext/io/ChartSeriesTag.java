package coldfusion.tagext.io;

import coldfusion.graph.ChartSeries;
import coldfusion.graph.GraphDataPoint;
import coldfusion.graph.IChartSeries;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.NeoException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.ChildTag;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * This tag adds a ChartSeries instance to a Chart/ChartData to present an
 * accompanying graph. The ChartSeries instance separates data from different
 * query columns and presents each to the user as an individual line, bar, or
 * pie. A chart can have one or more series.
 */

public
        class ChartSeriesTag extends ChildTag implements BodyTag {
    /**
     * Only resetChartObjects assigns this, always with a new ChartSeries, so the casts below hold.
     * Every attribute setter dereferences it, so resetChartObjects must run before the first
     * setter.
     */
    private IChartSeries _dataSeries;
    private ChartTag _parentChartTag;
    /**
     * Copied from the parent ChartTag when the objects are reset. doEndTag adds the finished
     * series to this chart.
     */
    private InteractiveChart interactiveChart;

    public ChartSeriesTag() {
        // ChartTag is the enclosing tag class; setAncestor casts the ancestor to it.
        super(ChartTag.class);
    }

    public void setType(String type) {
        _dataSeries.setChartType(type);
    }

    // - CFCHART SERIES

    /**
     * Sets the query object used to populate the chart
     *
     * @param queryName The name of the query
     */
    public void setQuery(String queryName) {
        // findAttribute searches the page, request, session and application scopes in turn. A
        // CFML query is read as a ResultSet; a missing name or any other value raises
        // GraphQueryException.
        Object query = pageContext.findAttribute(queryName);
        if (query instanceof QueryTable) query = ((QueryTable) query).asResultSet();
        if (query != null && query instanceof ResultSet) {
            _dataSeries.setQuery((ResultSet) query);
        } else {
            throw new GraphQueryException(queryName);
        }
    }

    /**
     * Sets the database column to be used as the items in a chart
     *
     * @param itemColumn The database column name for items
     */
    public void setItemColumn(String itemColumn) {
        _dataSeries.setItemColumn(itemColumn);
    }

    /**
     * Sets the database column to be used as the values in a chart
     *
     * @param valueColumn The database column name for values
     */
    public void setValueColumn(String valueColumn) {
        _dataSeries.setValueColumn(valueColumn);
    }

    /**
     * Sets the database column to be used as the z values in a chart
     *
     * @param valueColumn The database column name for z values
     */
    public void setZColumn(String valueColumn) {
        _dataSeries.setZColumn(valueColumn);
    }

    /**
     * Sets the series label for this chart series
     *
     * @param seriesLabel The series' label
     */
    public void setSeriesLabel(String seriesLabel) {
        // Shares the label with setLabel; whichever setter runs last wins.
        _dataSeries.setLabel(seriesLabel);
    }

    /**
     * Sets the series label for this chart series
     *
     * @param label The series' label
     */
    public void setLabel(String label) {
        _dataSeries.setLabel(label);
    }

    /**
     * Sets the foreground color of this chart seriesColor to override the
     * series default
     *
     * @param seriesColor The seriesColor of this chart
     */
    public void setSeriesColor(String seriesColor) {
        // Shares the foreground color with setColor; the last call wins.
        _dataSeries.setForeColor(seriesColor);
    }

    /**
     * Sets the foreground color of this chart seriesColor to override the
     * series default
     *
     * @param seriesColor The seriesColor of this chart
     */
    public void setColor(String seriesColor) {
        _dataSeries.setForeColor(seriesColor);
    }

    /**
     * Sets the list of colors to be used in each individual chart data point in
     * this series
     *
     * @param colorList The colorList attribute
     */
    public void setColorList(String colorList) {
        _dataSeries.setColorList(colorList);
    }

    /**
     * Set the paintStyle for this series.
     *
     * @param paintStyle  The paintStyle attribute
     */
    public void setPaintStyle (String paintStyle) {
        _dataSeries.setPaintStyle(paintStyle);
    }

    /**
     * Set the markerStyle for this series.
     *
     * @param markerStyle The markerStyle attribute
     */
    public void setMarkerStyle (String markerStyle) {
        _dataSeries.setMarkerStyle(markerStyle);
    }

    /**
     * Set the dataLabelStyle for this series.
     *
     * @param dataLabelStyle The dataLabelStyle attribute
     */
    public void setDataLabelStyle (String dataLabelStyle) {
        _dataSeries.setDataLabelStyle(dataLabelStyle);
    }

     /**
     * Sets the alpha of this series.
     *
     * @param alpha
     */
    public void setAlpha(double alpha) {
        ((ChartSeries)_dataSeries).setAlpha(alpha);
    }

     /**
     * Sets the aspect of this series.
     *
     * @param aspect
     */
    public void setAspect(String aspect) {
        ((ChartSeries)_dataSeries).setAspect(aspect);
    }

     /**
     * set value animation parameters .
     * @param animate
     */
    public void setAnimate(Map<String,Object> animate) {
        ChartSeries chartSeries = (ChartSeries)_dataSeries;
        chartSeries.setAnimate(animate);
    }

    public void setShadow(Object shadow) {
        ChartSeries chartSeries = (ChartSeries)_dataSeries;
        chartSeries.setShadow(shadow);
    }

    /**
     * A group of properties controlling the appearance of the background.
     * @param background
     */
    public void setBackground(Map<String,String> background) {
        ((ChartSeries)_dataSeries).setBackground(background);
    }

     /**
     * Specifies the appearance of the bevel border.
     * @param bevel
     */
    public void setBevel(Object bevel) {
        ((ChartSeries)_dataSeries).setBevel(bevel);
    }

    /**
     * A group of properties controlling the markers at data points.
     * @param marker
     */
    public void setMarker(Map<String,Object> marker) {
        ((ChartSeries)_dataSeries).setMarker(marker);
    }

     /**
     * A group of properties controlling the markers at data points mouse hover.
     * @param hoverMarker
     */
    public void setHovermarker(Map<String,Object> hoverMarker) {
        ((ChartSeries)_dataSeries).setHovermarker(hoverMarker);
    }

    /**
     * Sets the border of this series.
    * @param border
    */
    public void setBorder(Map<String,String> border) {
        ((ChartSeries)_dataSeries).setBorder(border);
    }

     /**
     * A group of properties controlling the TOOLTIPS at data points.
     * @param tooltip
     */
    public void setTooltip(Map<String,Object> tooltip) {
        ((ChartSeries)_dataSeries).setTooltip(tooltip);
    }

    /**
     * Pre-loads all data points of the series.
     * @param data
     */
    public void setData(List<List<Object>> data) {
        ((ChartSeries)_dataSeries).setData(data);
    }

    /**
     *
     * @param scales
     * Define scales for x and/or y dimensions.
    */
    public void setScales(String scales) {
        ((ChartSeries)_dataSeries).setScales(scales);
    }

    @Override
    public int doStartTag() {
        // The body is evaluated into a buffer before doEndTag runs.
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() {
        // processSeriesData runs before the series is handed to the chart, so the chart only
        // receives processed data.
        ChartSeries chartSeries = (ChartSeries)_dataSeries;
        chartSeries.processSeriesData(interactiveChart);
        interactiveChart.addChartSeries(chartSeries);
        // Resetting replaces _dataSeries with a new object. Setters on a reused tag instance then
        // cannot alter the series already added to the chart.
        reset();
        return EVAL_PAGE;
    }

    protected void addDataPoint(GraphDataPoint dp) {
        // Null data points are ignored.
        if (dp != null) {
            _dataSeries.addDataPoint(dp);
        }
    }

    /**
     * Caches the parent and starts a fresh series bound to that parent's chart.
     */
    protected void setAncestor(Tag ancestor) {
        _parentChartTag = (ChartTag) ancestor;
        resetChartObjects();
    }

    @Override
    public void release() {
        // reset runs while the parent is still set, so interactiveChart keeps that parent's chart
        // until the next setAncestor.
        reset();
        _parentChartTag = null;
        super.release();
    }

    protected void reset() {
        resetChartObjects();
    }


    private void resetChartObjects() {
        // With no parent, interactiveChart keeps its previous value. The series is still
        // recreated.
        if (_parentChartTag != null) {
            interactiveChart = _parentChartTag.getInteractiveChart();

        }

        _dataSeries = new ChartSeries();
    }



    // - CHART PLOT TAG EXCEPTIONS


    public static class GraphQueryException extends NeoException {

        /**
         * The query name that did not resolve to a ResultSet.
         */
        public String query;

        GraphQueryException(String qry) {
            query = qry;
        }

    }
}
