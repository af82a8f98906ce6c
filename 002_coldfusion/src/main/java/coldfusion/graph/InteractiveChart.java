/*
 * Builds a chart as a JSON map for a charting engine. Setters write into graph, mostly into nested
 * maps ("plot", "scale-x", "scale-y", "tooltip" and others) that retrieveMapFragment creates on
 * first use, so the setters can be called in any order. An exception is setStyle, which replaces
 * whole top-level entries. Series are only collected; mergeJSON sets the chart type, sorts the
 * series if asked, merges each series into graph and serializes it. chartRenderer embeds that JSON
 * in a div, so every setter must run before rendering.
 */
package coldfusion.graph;

import coldfusion.runtime.JSONUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart as cfchart describes it: its attributes are kept as the charting engine's JSON (a map
 * with keys such as "type", "title", "scale-x", "series"), and its series are merged into that
 * JSON by mergeJSON.
 */
public class InteractiveChart implements IChart, IChartConstants {

    /**
     * The accepted type names, without any "3d" suffix; isValidChartType strips that suffix before
     * looking a name up here.
     */
    private static final List<String> CHART_TYPES = Arrays.asList("bar", "line", "pie", "area", "scatter", "bubble",
            "pyramid", "cone", "cylinder", "curve", "step", "horizontalbar", "hbar", "vbar", "nestedpie", "radar",
            "gauge", "venn", "funnel", "vfunnel", "hfunnel", "bullet", "vbullet", "hbullet", "piano", "mixed",
            "boxplot", "heatmap", "treemap", "stock", "range");

    /**
     * Used in the default element id "cfchart" plus serialID when no id is set.
     */
    private final int serialID;
    /**
     * The JSON being built; LinkedHashMap keeps keys in the order they were first set.
     */
    private final Map<String, Object> graph = new LinkedHashMap<String, Object>();
    private final List<ChartSeries> seriesList = new ArrayList<ChartSeries>();
    private String id;
    private String type;
    /**
     * The type as the caller gave it, before lowercasing and mapping to engine names; it is passed
     * to each series in mergeJSON.
     */
    private String originalType;
    private ResultSet query;
    private String itemColumn;
    private boolean serverSideChart = true;
    private boolean is3D;
    private String imageFormat = "png";
    private int graphHeight = 240;
    private int graphWidth = 320;
    private String font;
    private boolean sortColumnNames;

    public InteractiveChart(int serialID) {
        this.serialID = serialID;
    }

    /**
     * The type must not be null. Case is ignored and a trailing "3d" is dropped, so "Bar3D" checks
     * as "bar" and is valid.
     */
    public static boolean isValidChartType(String type) {
        String t = type.toLowerCase();
        if (t.endsWith("3d"))
            t = t.substring(0, t.length() - 2);
        return CHART_TYPES.contains(t);
    }

    /**
     * Older type names in the engine's names: horizontalbar is hbar, curve and step are lines and
     * cone, cylinder and pyramid are bars (their look is set as the series' aspect).
     */
    public static String handleOldChartTypes(String type) {
        // Expects an already lowercased name; setType and handleShow3D lowercase first.
        if ("horizontalbar".equals(type))
            return "hbar";
        if ("curve".equals(type) || "step".equals(type))
            return "line";
        if ("cone".equals(type) || "cylinder".equals(type) || "pyramid".equals(type))
            return "bar";
        return type;
    }

    public static Map<String, Object> retrieveMapFragment(Map<String, Object> map, String key) {
        return retrieveMapFragment(map, key, true);
    }

    /**
     * The map under key; when there is none, a new one put there if create, else null.
     */
    public static Map<String, Object> retrieveMapFragment(Map<String, Object> map, String key, boolean create) {
        // A value that is not a map, such as a string put by setStyle, is treated like a missing
        // one and overwritten when create is set.
        Object fragment = map.get(key);
        if (fragment instanceof Map)
            return (Map<String, Object>) fragment;
        if (!create)
            return null;
        Map<String, Object> created = new LinkedHashMap<String, Object>();
        map.put(key, created);
        return created;
    }

    /**
     * Attributes given as a group ({color: red}) become keys of their own ("background-color").
     */
    public static void handleDoubleLevelMappedAttributes(Map<String, Object> map, Map attributes, String key) {
        // Keys are lowercased and joined to the prefix; for example, key "background" with {Color:
        // "red"} puts "background-color": "red" on the map itself.
        if (attributes == null)
            return;
        for (Object e : attributes.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            map.put(key + "-" + String.valueOf(entry.getKey()).toLowerCase(), entry.getValue());
        }
    }

    /**
     * Attributes given as a group go into the map under key ({"hovermarker": {...}}).
     */
    public static void handleSingleLevelMappedAttributes(Map<String, Object> map, Map attributes, String key) {
        if (attributes == null)
            return;
        // Existing entries in the fragment are kept; a given key replaces only the entry of the
        // same lowercased name.
        Map<String, Object> fragment = retrieveMapFragment(map, key);
        for (Object e : attributes.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            fragment.put(String.valueOf(entry.getKey()).toLowerCase(), entry.getValue());
        }
    }

    /**
     * The scales a series is drawn on (e.g. "scale-x,scale-y-2"); a chart's own scales list.
     */
    public static void handleScales(Map<String, Object> map, String scales, boolean series) {
        // A series stores its scales under "scales" and the chart under "scale-list"; the string
        // is only trimmed, not parsed.
        if (scales != null)
            map.put(series ? "scales" : "scale-list", scales.trim());
    }

    public static void handleShow3D(Map<String, Object> series, boolean show3D, String chartType) {
        // The type gets "3d" at most once; for example, "Cone" with show3D gives "bar3d", and
        // "bar3d" stays "bar3d".
        String t = handleOldChartTypes(chartType.toLowerCase());
        if (show3D && !t.endsWith("3d"))
            t = t + "3d";
        series.put("type", t);
    }

    public void setServerSideChart(boolean serverSideChart) {
        this.serverSideChart = serverSideChart;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        // An unknown type throws before any field changes, so the earlier type stays in place.
        if (!isValidChartType(type))
            throw new GraphCommon.InvalidChartTypeException(type);
        originalType = type;
        this.type = handleOldChartTypes(type.toLowerCase());
    }

    public void setQuery(ResultSet query) {
        this.query = query;
    }

    public ResultSet getQuery() {
        return query;
    }

    public void setItemColumn(String itemColumn) {
        this.itemColumn = itemColumn;
    }

    public String getItemColumn() {
        return itemColumn;
    }

    public void setStyle(String style) {
        // Only a string that starts with "{" is parsed. putAll replaces top-level keys whole, so a
        // style set after, say, setXaxis drops that call's "scale-x" map, while setters called
        // later add into the style's maps.
        if (style != null && style.trim().startsWith("{"))
            graph.putAll((Map) JSONUtils.deserializeJSON(style));
    }

    public void setLegend(Map<String, Object> legend) {
        handleSingleLevelMappedAttributes(graph, legend, "legend");
    }

    public void setRenderer(String renderer) {
    }

    public void setAspect3d(Map<String, Integer> aspect3d) {
        handleSingleLevelMappedAttributes(graph, aspect3d, "3d-aspect");
    }

    public void setAlpha(double alpha) {
        // Alpha goes into the plot map, beside any plot attributes given as a group.
        retrieveMapFragment(graph, "plot").put("alpha", alpha);
    }

    public void setPlot(Map<String, Object> plot) {
        handleSingleLevelMappedAttributes(graph, plot, "plot");
    }

    public void setRefresh(Map<String, Object> refresh) {
        handleSingleLevelMappedAttributes(graph, refresh, "refresh");
    }

    public void setPlotarea(Map<String, Object> plotarea) {
        handleSingleLevelMappedAttributes(graph, plotarea, "plotarea");
    }

    public void setPreview(Map<String, Object> preview) {
        handleSingleLevelMappedAttributes(graph, preview, "preview");
    }

    public void setXaxis(Map<String, Object> xaxis) {
        handleSingleLevelMappedAttributes(graph, xaxis, "scale-x");
    }

    public void setYaxis(Map<String, Object> yaxis) {
        handleSingleLevelMappedAttributes(graph, yaxis, "scale-y");
    }

    public void setXaxis2(Map<String, Object> xaxis2) {
        handleSingleLevelMappedAttributes(graph, xaxis2, "scale-x-2");
    }

    public void setYaxis2(Map<String, Object> yaxis2) {
        handleSingleLevelMappedAttributes(graph, yaxis2, "scale-y-2");
    }

    public void setScales(String scales) {
        handleScales(graph, scales, false);
    }

    public void setTooltip(Map<String, Object> tooltip) {
        handleSingleLevelMappedAttributes(graph, tooltip, "tooltip");
    }

    public void setZoom(Map<String, Object> zoom) {
        handleSingleLevelMappedAttributes(graph, zoom, "zoom");
    }

    public void setLabels(List<Map<String, Object>> labels) {
        if (labels != null)
            graph.put("labels", labels);
    }

    public void setBackground(Map<String, String> background) {
        handleDoubleLevelMappedAttributes(graph, background, "background");
    }

    public void setFill(Map<String, String> fill) {
        handleDoubleLevelMappedAttributes(graph, fill, "fill");
    }

    public void setBorder(Map<String, String> border) {
        handleDoubleLevelMappedAttributes(graph, border, "border");
    }

    public void setBevel(Object bevel) {
        if (bevel != null)
            graph.put("bevel", bevel);
    }

    public void setCrosshair(Map<String, Object> crosshair) {
        // The crosshair attributes go to the engine's "crosshair-x" key only.
        handleSingleLevelMappedAttributes(graph, crosshair, "crosshair-x");
    }

    public void setArrows(List<Map<String, Object>> arrows) {
        if (arrows != null)
            graph.put("arrows", arrows);
    }

    public void setxaxisvalues(List<Object> values) {
        // Values set here (or by setXaxis, or in a style, under "values") stop mergeJSON from
        // labelling the x scale with the first series' items.
        if (values != null)
            retrieveMapFragment(graph, "scale-x").put("values", values);
    }

    public void setyaxisvalues(List<Object> values) {
        if (values != null)
            retrieveMapFragment(graph, "scale-y").put("values", values);
    }

    public void setTitleMap(Map title) {
        handleSingleLevelMappedAttributes(graph, title, "title");
    }

    public void addChartSeries(ChartSeries series) {
        seriesList.add(series);
    }

    /**
     * The chart's JSON with every series merged into it, its x scale labelled with the first
     * series' items.
     */
    public String mergeJSON() {
        // With no setType the chart is a bar chart. The 3D suffix is added only to the chart's own
        // type, for example "hbar" with is3D gives "hbar3d"; the unsuffixed outerType goes to the
        // series.
        String outerType = type != null ? type : "bar";
        graph.put("type", is3D && !outerType.endsWith("3d") ? outerType + "3d" : outerType);
        // Sorting comes before merging, so each series is merged with its items already in name
        // order.
        if (sortColumnNames)
            for (ChartSeries series : seriesList)
                sortByItem(series);
        // Each series gets its index and the series count, so it can find its place among the
        // others.
        for (int i = 0; i < seriesList.size(); i++)
            seriesList.get(i).mergeSeries(i, graph, seriesList.size(), outerType, originalType);
        // The x labels come only from the first series; the list is copied so that a later change
        // to the series leaves the JSON alone.
        if (!seriesList.isEmpty() && !seriesList.get(0).getItemList().isEmpty()) {
            Map<String, Object> scaleX = retrieveMapFragment(graph, "scale-x");
            if (scaleX.get("values") == null) {
                // the first series' items, already in name order when sortColumnNames is set
                scaleX.put("values", new ArrayList<Object>(seriesList.get(0).getItemList()));
            }
        }
        return JSONUtils.serializeJSON(graph);
    }

    /**
     * Puts a series' items in name order and moves each value and z value along with its item, so
     * the sorted x scale labels stay over their own values.
     */
    private static void sortByItem(ChartSeries series) {
        // Sorts item indices rather than items, so the same permutation can reorder the other
        // lists. Items compare by their String.valueOf text, which puts 10 before 9.
        List<Object> items = series.getItemList();
        Integer[] order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, (a, b) -> String.valueOf(items.get(a)).compareTo(String.valueOf(items.get(b))));
        // For example, items [b, a, c] with values [2, 1, 3] give order [1, 0, 2], so items become
        // [a, b, c] and values [1, 2, 3]. A null list, or one whose length differs from the items,
        // is left as it is. The lists are changed in place.
        for (List<Object> list : Arrays.asList(items, series.getValueList(), series.getZcolumnList())) {
            if (list != null && list.size() == order.length) {
                // The copy is read while the list is overwritten; reading the list itself would
                // pick up values already moved.
                List<Object> unsorted = new ArrayList<Object>(list);
                for (int i = 0; i < order.length; i++)
                    list.set(i, unsorted.get(order[i]));
            }
        }
    }

    /**
     * A chart drawn on the server is an image of the asked format; the charting service draws it
     * from the JSON.
     */
    public void serverChartRenderer() {
        serverSideChart = true;
    }

    /**
     * A chart drawn in the browser: an element of the chart's size holding its JSON.
     */
    public String chartRenderer() {
        // Without an id, chart 3 gets "cfchart3".
        String divId = id != null ? id : "cfchart" + serialID;
        // "&" is escaped before the quote; in the other order, the "&" of each "&quot;" would be
        // escaped again. mergeJSON runs again on each call.
        return "<div id=\"" + divId + "\" style=\"width:" + graphWidth + "px;height:" + graphHeight
                + "px\" data-chart=\"" + mergeJSON().replace("&", "&amp;").replace("\"", "&quot;") + "\"></div>";
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public int getGraphHeight() {
        return graphHeight;
    }

    public int getGraphWidth() {
        return graphWidth;
    }

    public void setTitle(String title) {
        retrieveMapFragment(graph, "title").put("text", title);
    }

    public void setImageFormat(String format) throws GraphException {
        imageFormat = format.toLowerCase();
    }

    public void setGraphHeight(int h) {
        graphHeight = h;
    }

    public void setGraphWidth(int w) {
        graphWidth = w;
    }

    public void setScaleFrom(double min) {
        retrieveMapFragment(graph, "scale-y").put("min-value", min);
    }

    public void setScaleTo(double max) {
        retrieveMapFragment(graph, "scale-y").put("max-value", max);
    }

    public void setNumGridelines(int ngridl) {
        retrieveMapFragment(graph, "scale-y").put("max-ticks", ngridl);
    }

    public void setPlaceStyle(String str) throws GraphException {
        // Both "stacked" and "percent" turn stacking on, ignoring case; any other value, null
        // included, turns it off.
        retrieveMapFragment(graph, "plot").put("stacked", "stacked".equalsIgnoreCase(str) || "percent".equalsIgnoreCase(str));
    }

    public void setForegroundNGridColor(String col) {
        setForegroundColor(col);
    }

    public void setFontSize(int fontsize) throws GraphException {
        graph.put("font-size", fontsize);
    }

    public void setFontBold(boolean isbold) {
        graph.put("font-weight", isbold ? "bold" : "normal");
    }

    public void setFontItalic(boolean isitalic) {
        graph.put("font-style", isitalic ? "italic" : "normal");
    }

    public void setIs3D(boolean is3D) {
        this.is3D = is3D;
    }

    public void setRotated(boolean rotated) {
        retrieveMapFragment(graph, "plot").put("rotated", rotated);
    }

    public void setLabelMask(String mask) throws GraphException {
        retrieveMapFragment(graph, "scale-y").put("format", mask);
    }

    public void setShowXGridlines(boolean showxgridl) {
        retrieveMapFragment(retrieveMapFragment(graph, "scale-x"), "guide").put("visible", showxgridl);
    }

    public void setShowYGridlines(boolean showygridl) {
        retrieveMapFragment(retrieveMapFragment(graph, "scale-y"), "guide").put("visible", showygridl);
    }

    public void setShowMarkers(boolean showmarkers) {
        retrieveMapFragment(retrieveMapFragment(graph, "plot"), "marker").put("visible", showmarkers);
    }

    public void setShowBorder(boolean showborder) {
        // A border is 1 pixel wide or none.
        graph.put("border-width", showborder ? 1 : 0);
    }

    public void setXOffset(double od) {
        retrieveMapFragment(graph, "3d-aspect").put("x-offset", od);
    }

    public void setYOffset(double od) {
        retrieveMapFragment(graph, "3d-aspect").put("y-offset", od);
    }

    public void setFont(String f) {
        font = f;
        graph.put("font-family", f);
    }

    public String getFont() {
        return font;
    }

    public void setForegroundColor(String fc) {
        // The colour goes through ChartSeries.toHexColor, as do the inner, tooltip background and
        // outer colours below.
        graph.put("color", ChartSeries.toHexColor(fc));
    }

    public void setInnerColor(String ic) {
        retrieveMapFragment(graph, "plotarea").put("background-color", ChartSeries.toHexColor(ic));
    }

    public void setTipStyle(String style) {
        // The tooltip stays visible for any style except "none", ignoring case; a null style
        // leaves it visible.
        retrieveMapFragment(graph, "tooltip").put("visible", !"none".equalsIgnoreCase(style));
    }

    public void setTipBackgroundColor(String bc) {
        retrieveMapFragment(graph, "tooltip").put("background-color", ChartSeries.toHexColor(bc));
    }

    public void setOuterColor(String oc) {
        graph.put("background-color", ChartSeries.toHexColor(oc));
    }

    public void setHasLegend(boolean hasLegends) {
        retrieveMapFragment(graph, "legend").put("visible", hasLegends);
    }

    public void setXAxisType(String str) {
        retrieveMapFragment(graph, "scale-x").put("transform", str);
    }

    public void setYAxisType(String str) {
        retrieveMapFragment(graph, "scale-y").put("transform", str);
    }

    public void setYAxisTitle(String yAxisTitle) {
        retrieveMapFragment(retrieveMapFragment(graph, "scale-y"), "label").put("text", yAxisTitle);
    }

    public void setXAxisTitle(String xAxisTitle) {
        retrieveMapFragment(retrieveMapFragment(graph, "scale-x"), "label").put("text", xAxisTitle);
    }

    public void setLabelFormat(String str) {
        retrieveMapFragment(graph, "scale-y").put("label-format", str);
    }

    public void setPieSliceStyle(String str) {
        retrieveMapFragment(graph, "plot").put("slice-style", str);
    }

    public void setMarkerSize(int size) {
        retrieveMapFragment(retrieveMapFragment(graph, "plot"), "marker").put("size", size);
    }

    public void setSortColumnNames(boolean bEnabled) {
        // Read only by mergeJSON, which then sorts every series by item name.
        sortColumnNames = bEnabled;
    }

    public void setUrl(String url) {
        retrieveMapFragment(graph, "plot").put("url", url);
    }
}
